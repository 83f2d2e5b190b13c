/*
 * Passes Runnables to the wrapped GLSurfaceView, which runs them later on its render thread rather
 * than on the caller's thread.
 */
package com.daldavel.module.view;

import android.opengl.GLSurfaceView;

/**
 * The game's GL surface as the modules see it: results for the native side are queued onto its
 * render thread.
 */
public class SurfaceViewWrapper {
	private final GLSurfaceView view;

	public SurfaceViewWrapper(GLSurfaceView view) {
		this.view = view;
	}

	public void queueEvent(Runnable r) {
		view.queueEvent(r);
	}
}
