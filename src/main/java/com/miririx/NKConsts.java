/*
 * Shared constants: result codes passed to NKListener, keys for NKDataCenter storage, JSON field
 * names used in listener results and server replies, and pay-mode names.
 */
package com.miririx;

public class NKConsts {

    /**
     * ResultOK is 0, a user cancel is 1 and an unknown error is -1, so callers must compare exact
     * values rather than the sign.
     */
    public final static int ResultOK = 0;
    public final static int ResultUnknownError = -1;
    public final static int ResultUserCancel = 1;

    public final static String Unknown = "unknown";
    public final static String Wechat = "wechat";
    public final static String QQ = "qq";

    /**
     * Storage keys; logout deletes all six here, including LoginType, which lacks the Key prefix.
     */
    public final static String KeyUUID = "uuid";
    public final static String KeyAutoCode = "autoCode";
    public final static String KeyToken = "token";
    public final static String KeyAccount = "account";
    public final static String KeyPhone = "phone";
    public final static String LoginType = "loginType";

    public final static String KeyRoleID = "roleID";
    public final static String KeyRoleName = "roleName";
    public final static String KeyRoleLevel = "roleLevel";
    public final static String KeyGuildName = "guildName";
    public final static String KeyRoleCreateTime = "roleCreateTime";

    /**
     * Same text as KeyUUID and KeyToken, but used for JSON objects rather than storage.
     */
    public final static String JsonUUID = "uuid";
    public final static String JsonToken = "token";
    public final static String JsonAutoCode = "autoCode";
    public final static String JsonOrderID = "orderID";
    public final static String JsonResult = "result";

    /**
     * NKBaseSDK.pay picks PayModeIAPPPAY for platform ID 1 and PayModeOther otherwise.
     */
    public final static String PayModeOther = "Other";
    public final static String PayModeIAPPPAY = "IAPPPAY";

    public final static String ALiPayModeOther = "ALIPAY";
    public final static String WXPayModeOther = "WXPAY";
    public final static String UPPayModeOther = "UPPAY";

    public final static String PayCallbakPrefix = "http://pay.game.example/callback/";
}
