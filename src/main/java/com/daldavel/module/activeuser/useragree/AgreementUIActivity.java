/*
 * Runs one permission round on its own screen and reports the end of it through the listener held
 * by the shared CheckPermission. The case is computed once on creation and drives both the layout
 * and the later choice between asking in-app and opening settings. Both the system's answer and
 * the return from settings lead to done.
 */
package com.daldavel.module.activeuser.useragree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.daldavel.module.activeuser.checkpermission.CheckPermission;
import com.daldavel.module.activeuser.checkpermission.CheckPermissionUILayout;

/**
 * The permission screen that CheckPermission.requestPermission starts with its CHECK_PERMISSION
 * action. It shows the explainer pages for the denied permissions, then asks for them, or, once
 * the user has refused them for good, opens the app's settings; then it calls the permission
 * listener and ends.
 */
public class AgreementUIActivity extends Activity {
	private CheckPermissionUILayout layout = null;
	/**
	 * Computed once in onCreate and never refreshed, so askForPermissions makes its odd or even
	 * choice from the state seen when the screen opened.
	 */
	private int checkPermissionCase = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any start without the CHECK_PERMISSION action ends here, before layout is created, so
		// layout stays null.
		if (!CheckPermission.CHECK_PERMISSION_ACTION.equals(getIntent().getAction())) {
			finish();
			return;
		}
		checkPermissionCase = CheckPermission.getInstance().selectCheckPermissionCase(this);
		layout = new CheckPermissionUILayout(this, checkPermissionCase, new CheckPermissionUILayout.OnFinishedListener() {
			@Override
			public void onFinished() {
				askForPermissions();
			}
		});
		setContentView(layout);
	}

	// Odd cases can still be asked for in the app, and so can everything before the first ask,
	// when the system gives no rationale yet; even cases after that need the settings.
	private void askForPermissions() {
		// Read again here because permissions may have changed while the explainer pages were
		// shown.
		String[] denied = CheckPermission.getInstance().getDeniedPermissionList(this);
		if (denied.length == 0) {
			done();
		} else if (checkPermissionCase % 2 == 1 || !CheckPermission.getInstance().isChecked()) {
			requestPermissions(denied, CheckPermission.CHECK_PERMISSION_REQUEST_CODE);
		} else {
			// Builds the URL from this app's package name, while CheckPermission.getWardCatalog
			// builds its notice_url from the stored app ID.
			Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			startActivityForResult(settings, CheckPermission.SETTING_ACTION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CheckPermission.CHECK_PERMISSION_REQUEST_CODE) {
			// Reached whatever the user chose. The grant results are not read, so the listener has
			// to check the permissions itself.
			done();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CheckPermission.SETTING_ACTION_REQUEST_CODE) {
			done();
		}
	}

	private void done() {
		if (layout != null) {
			layout.release();
		}
		// The listener is called after finish, while this screen is already closing.
		finish();
		CheckPermission.OnActiveUserCheckPermissionListener listener = CheckPermission.getInstance().getListener();
		if (listener != null) {
			listener.onActiveUserCheckPermissionListener();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		layout.onOrientationChanged(newConfig.orientation);
	}

	@Override
	public void onBackPressed() {
		layout.onBackKeyDown();
	}
}
