/*
 * Builds a two-button AlertDialog whose text includes the caller's balance and routes leaving it
 * to one of the listener's two methods.
 */
package com.daldavel.module.hiveiap.lebi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the balance is short of the price and offers the charge screen. Charge
 * calls onCharge; Cancel, or backing out, calls onCancel.
 */
public class LebiChargeDialog extends AlertDialog {

	public interface LebiChargeDialogListener {
		void onCharge();

		void onCancel();
	}

	public LebiChargeDialog(Context context, int balance, final LebiChargeDialogListener listener) {
		super(context);
		setTitle("Lebi");
		setMessage("Your balance of " + balance + " Lebi is not enough for this item. Charge Lebi now?");
		// AlertDialog buttons dismiss the dialog on their own after the click, so the listener
		// need not close it.
		setButton(BUTTON_POSITIVE, "Charge", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCharge();
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		});
		// A dismiss from code, through dismiss(), reaches neither method; only a cancel does.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
