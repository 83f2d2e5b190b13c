/*
 * Adapter that forwards every received broadcast to the one listener fixed at construction.
 */
package com.daldavel.module.hiveiap.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Play's PURCHASES_UPDATED broadcast and hands it to its listener.
 */
public class PlayStoreBroadcastReceiver extends BroadcastReceiver {

	public interface GooglePlayBroadcastListener {
		void receivedBroadcast(Context context, Intent intent);
	}

	private final GooglePlayBroadcastListener mListener;

	public PlayStoreBroadcastReceiver(GooglePlayBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null listener is allowed, and broadcasts are then dropped; the intent's action is not
		// checked here, so filtering depends on how the receiver is registered.
		if (mListener != null) {
			mListener.receivedBroadcast(context, intent);
		}
	}
}
