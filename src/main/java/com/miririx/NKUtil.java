/*
 * The alert is built inside a runnable posted with runOnUiThread, so showAlertDialog may be called
 * from any thread.
 */
package com.miririx;

import android.app.Activity;
import android.app.AlertDialog;

public class NKUtil {

    /**
     * Shows a plain alert with one OK button, on the activity's UI thread.
     */
    public static void showAlertDialog(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null listener makes OK simply dismiss the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
