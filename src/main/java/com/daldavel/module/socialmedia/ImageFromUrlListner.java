/*
 * The key lets one listener match each bitmap to the request it asked for.
 */
package com.daldavel.module.socialmedia;

import android.graphics.Bitmap;

/**
 * Receives a user image fetched by getUserImgFromUrl, under the key it was asked for; the bitmap
 * is null when the download failed.
 */
public interface ImageFromUrlListner {
	void onImageFromUrl(String key, Bitmap bitmap);
}
