/*
 * Looks up the app id, secret and redirect URI for each social service by its name. getInstance
 * always returns the instance from C2SModuleAppInfo.
 */
package com.daldavel.appinfo;

import com.daldavel.module.C2SModuleAppInfo;

/**
 * The app's ids with the social services, by service name; C2SModuleAppInfo holds them.
 */
public interface AppInfo {
    static AppInfo getInstance() {
        return C2SModuleAppInfo.getInstance();
    }

    String getSocialAppId(String social);

    String getSocialAppSecret(String social);

    String getSocialRedirectURI(String social);
}
