/*
 * Serves one file, the invite QR image, to other apps through a content Uri built from the package
 * name. getUri builds the Uri that a share intent carries, and openFile opens the image read-only
 * from the app's external Pictures folder. The other provider operations do nothing.
 */
package com.daldavel.module.useracquisition;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends the invite QR image that a "qrcodeShare" acquisition writes (hive_share_qrcode.png in the
 * app's Pictures folder) to the app that the user shares it with, which may not be handed a
 * file:// Uri of this app. Readable only through the grant that the share intent carries.
 */
public class QrcodeShareProvider extends ContentProvider {
	public static final String IMAGE_NAME = "hive_share_qrcode.png";

	public static Uri getUri(Context context) {
		// The authority is the package name plus .qrcode, and it must match the authority the
		// provider is declared with.
		return Uri.parse("content://" + context.getPackageName() + ".qrcode/" + IMAGE_NAME);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The Uri and mode are never read, so every Uri of this provider opens the same file. If
		// the file is missing, open throws FileNotFoundException.
		File image = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), IMAGE_NAME);
		return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Fixed, because the only file served is a PNG.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
