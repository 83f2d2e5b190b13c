/*
 * Gives each lifecycle method an empty body, so a module subclass overrides only the events it
 * needs and the host can call all of them on every module.
 */
package com.daldavel.module.manager;

import android.content.Intent;

/**
 * The activity's lifecycle calls for a module; each does nothing until the module overrides it.
 */
public abstract class AppStateAdapter {
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onActivityResumed() {
	}

	public void onActivityPaused() {
	}

	public void onActivityStarted() {
	}

	public void onActivityStopped() {
	}

	public void onActivityRestarted() {
	}

	public void onActivityDestroyed() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
