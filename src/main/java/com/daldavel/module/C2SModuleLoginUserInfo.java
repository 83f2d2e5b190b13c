/*
 * Process-wide holder, created lazily on the first getInstance call, for the logged-in user's uid,
 * vid and their session keys. setLoginUserInfo replaces all four values together and clear resets
 * them to null. The IAP module reads them on each request that needs a user, so requests made
 * after clear pass null values.
 */
package com.daldavel.module;

public class C2SModuleLoginUserInfo {

    private String uid;
    private String uidSessionKey;
    private String vid;
    private String vidSessionKey;

    private static C2SModuleLoginUserInfo _instance = null;

    public static C2SModuleLoginUserInfo getInstance() {
        if (_instance == null) {
            _instance = new C2SModuleLoginUserInfo();
        }
        return _instance;
    }

    public void setLoginUserInfo(String uid, String uidSessionKey, String vid, String vidSessionKey) {
        this.uid = uid;
        this.uidSessionKey = uidSessionKey;
        this.vid = vid;
        this.vidSessionKey = vidSessionKey;
    }

    public void clear() {
        this.uid = null;
        this.uidSessionKey = null;
        this.vid = null;
        this.vidSessionKey = null;
    }

    public String getUid() {
        return uid;
    }

    public String getUidSessionKey() {
        return uidSessionKey;
    }

    public String getVid() {
        return vid;
    }

    public String getVidSessionKey() {
        return vidSessionKey;
    }
}
