/*
 * Each method takes the arguments of the Activity callback it mirrors, so an implementation can
 * react as the activity would. Only onRequestPermissionsResult keeps the platform's exact name.
 */
package com.daldavel.module;

import android.content.Intent;

/**
 * The activity's lifecycle calls, which C2SModule fans out to every module.
 */
public interface C2SModuleActivityInterface {
    void onActivityResultInternal(int requestCode, int resultCode, Intent intent);

    void onDestroyInternal();

    void onNewIntentInternal(Intent intent);

    void onPauseInternal();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onRestartInternal();

    void onResumeInternal();

    void onStartInternal();

    void onStopInternal();

    void onWindowFocusChangedInternal(boolean hasFocus);
}
