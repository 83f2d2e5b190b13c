/*
 * Holder of the ids and session keys that are copied into every server request; construction
 * refuses a user with neither id, while isValid asks for more.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

/**
 * The signed-in user that the IAP and adult-check servers are asked for: the platform user id
 * (uid) and the game's virtual id (vid), each with its session key.
 */
public class HiveIAPUser {
	/**
	 * All four fields are final and set only in the constructor.
	 */
	private final String uid;
	private final String uidSessionkey;
	private final String vid;
	private final String vidSessionkey;

	/**
	 * @throws HiveIAPException when neither a uid nor a vid is given
	 */
	public HiveIAPUser(String uid, String uidSessionkey, String vid, String vidSessionkey) throws HiveIAPException {
		// Either id alone is enough to construct, so a user with only a uid can exist and still
		// fail isValid.
		if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(vid)) {
			// HiveIAP.HIVEIAP_INVALID_ARGUMENT
			throw new HiveIAPException(-1001, "[HiveIAP] user needs a uid or a vid");
		}
		this.uid = uid;
		this.uidSessionkey = uidSessionkey;
		this.vid = vid;
		this.vidSessionkey = vidSessionkey;
	}

	/** A user is valid with a vid and its session key, which the servers check. */
	public boolean isValid() {
		return !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(vidSessionkey);
	}

	public String getUid() {
		return uid;
	}

	public String getUidSessionkey() {
		return uidSessionkey;
	}

	public String getVid() {
		return vid;
	}

	public String getVidSessionkey() {
		return vidSessionkey;
	}
}
