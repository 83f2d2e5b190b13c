/*
 * Carries one request from loadImage through the shared task queue to whichever worker polls it;
 * its fields never change after construction.
 */
package com.daldavel.module.hiveiap.helper;

import android.os.Handler;

class HiveImageRequestData {
	/**
	 * loadImage binds this to the main looper, so the listener callbacks that workers post through
	 * it run on the main thread.
	 */
	private Handler handler;
	private String url;
	private HiveImageLoadingListener listener;
	
	protected HiveImageRequestData(Handler handler, String url, HiveImageLoadingListener listener) {
		this.handler = handler;
		this.url = url;
		this.listener = listener;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public HiveImageLoadingListener getListener() {
		return listener;
	}

	public String getUrl() {
		return url;
	}

}
