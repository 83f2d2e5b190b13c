/*
 * Chooses the SNS implementation once per call from the app's Kakao id. A null id, or one still
 * beginning with "YOUR_", falls back to the hub implementation.
 */
package com.daldavel.module.internal.sns;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.internal.sns.kakao.C2SModuleSnsKakao;

/**
 * Builds the SNS implementation: the Kakao one where the app is set up for Kakao (its Kakao ids in
 * C2SModuleAppInfo are no longer the "YOUR_..." placeholders), else the hub one.
 */
public class C2SModuleSnsFactory {
	public static C2SModuleSns create() {
		String kakaoId = AppInfo.getInstance().getSocialAppId("Kakao");
		if (kakaoId != null && !kakaoId.startsWith("YOUR_")) {
			return new C2SModuleSnsKakao();
		}
		return new C2SModuleSnsHub();
	}
}
