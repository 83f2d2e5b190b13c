/*
 * Both callbacks carry the requested url, so one listener can serve several loads.
 */
package com.daldavel.module.hiveiap.helper;

/**
 * Receives the result of HiveImageLoader.loadImage on the main thread: the image's bytes, or why
 * they could not be had.
 */
public interface HiveImageLoadingListener {
	void onLoadingComplete(String url, byte[] data);

	void onLoadingFailed(String url, String reason);
}
