/*
 * Declares the calls that an OTA certification flow implements, from execute through the verdict
 * dialog to release. setDialog supplies the builder that the verdict dialog is built from.
 */
package com.daldavel.module.otacertification;

import android.app.AlertDialog;

/**
 * The steps of an OTA certification: execute() brings its label to the front, onResult shows the
 * server's verdict in the dialog that getDialogTitle and getDialogMessage word, and release()
 * closes that dialog and calls onRelease.
 */
public interface OTACertificationBase {
	void release();

	void execute();

	void onResult(boolean isVerified, int errorCode, String resultData);

	String getDialogTitle(int errorCode);

	String getDialogMessage(int errorCode);

	void onRelease();

	void setDialog(AlertDialog.Builder builder);
}
