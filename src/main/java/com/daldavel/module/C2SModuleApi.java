/*
 * Constants are grouped by module only by their position. Because the ordinal is the id, inserting
 * or moving a constant changes the id of every constant after it, and native code must match those
 * ids.
 */
package com.daldavel.module;

/**
 * Every API of the modules, grouped by module. The ordinal is the API's id for native code and
 * the index of its handler queue; MAX stays last, since the queues are sized by its ordinal.
 */
public enum C2SModuleApi {
    SocialInitialize,
    SocialInfo,
    SocialShow,

    SnsConnect,
    SnsFriends,
    SnsLogin,
    SnsLogout,
    SnsMessage,
    SnsPGSLoginProc,
    SnsSession,
    SnsShow,
    SnsUnregister,
    SnsUser,
    SnsPost,

    InappDescription,
    InappPurchase,
    InappRestore,
    InappUpdated,
    InappPrepare,
    InappFinish,
    InappRequestBalance,

    HiveIapInitialize,
    HiveIapInfo,
    HiveIapPurchase,
    HiveIapRestore,
    HiveIapShow,

    PushDescription,
    PushRegister,
    PushUnregister,

    PromotionAcquisition,
    PromotionInfo,
    PromotionShow,

    TrackingSendEvent,
    TrackingSetEnable,

    EngagementConsumeCoupon,
    EngagementProcessScheme,
    EngagementStart,
    EngagementEnd,
    EngagementGameScheme,

    /**
     * Not an API: its ordinal, 39 here, equals the number of real APIs above it.
     */
    MAX
}
