/*
 * Wraps a HiveDialog built from a gateway reply's notice fields and forwards its dismissal to the
 * caller's listener.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The gateway's notice that comes with a purchase reply (subscription_msg_info): its title,
 * message, e-mail, phone number and button, in a HiveDialog. The listener is called once the user
 * has closed it.
 */
class HiveIAPDialog {
	private final HiveDialog dialog;

	HiveIAPDialog(Context context, HiveIAPNetwork.Response response, DialogInterface.OnDismissListener listener) {
		// The single button has no click handler of its own; the caller learns of the close only
		// through the dismiss listener set below.
		dialog = new HiveDialog.Builder(context)
				.setTitle(response.title)
				.setMessage(response.message)
				.setEmail(response.email)
				.setMdn(response.mdn)
				.setButton1(response.button, null)
				.create();
		dialog.setOnDismissListener(listener);
	}

	void show() {
		dialog.show();
	}
}
