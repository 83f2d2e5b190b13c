/*
 * Holds the one process-wide game SDK object. createInstance or init reads config.properties and
 * builds the class it names by reflection, while getInstance falls back to NKFakeSDK when nothing
 * has been built. init must run first: it wires the activity, NKDeviceUtil, NKDataCenter, the
 * remote API and the listener into that object, then calls the subclass's sdkInit. Login, role and
 * line calls record the zone as lineID and store role data in NKDataCenter. pay then checks
 * isUserLogged, creates an order on a worker thread and hands the filled NKPayInfo to the
 * subclass's sdkPay.
 */
package com.miririx;

import android.app.Activity;
import android.content.Intent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.miririx.nano.PayProto;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class NKBaseSDK {

    /**
     * Set by initSDKFromConfig when the configured class loads, or by getInstance to an NKFakeSDK;
     * once it is non-null, createInstance no longer reads the config.
     */
    private static NKBaseSDK mInstance = null;
    /**
     * Recorded by createInstance on every call, even when the instance already exists.
     */
    static Activity mInstanceActivity;
    /**
     * Activity used for dialogs such as pay's alert; setCurrentActivity changes it and
     * restoreGameActivity resets it to mGameActivity.
     */
    public Activity mCurActivity;
    protected Activity mGameActivity;
    /**
     * Guards the setup in init, so only the first init call on this object does the wiring and
     * sdkInit.
     */
    protected boolean isSDKInited = false;

    public NKListener listener;
    public boolean isLogged = false;

    public NKPayInfo payInfo;

    private String gameID;
    protected String gameName;
    protected String lineID;
    protected String lineName;
    boolean isLandscape;

    String tencentLoginType = "unknown";

    /**
     * Both flags are set true by login; logout resets loginCalled but leaves loginBoolean true.
     */
    boolean loginCalled = false;
    boolean loginBoolean = false;

    /**
     * Only a call that finds no instance loads the config. If getInstance ran earlier, mInstance
     * is already an NKFakeSDK and this does nothing; init then loads the real class.
     */
    public static void createInstance(Activity activity) {
        mInstanceActivity = activity;
        if(mInstance == null) {
            initSDKFromConfig(activity);
        }
    }

    /**
     * Never returns null: with no configured instance it installs and keeps an NKFakeSDK, which
     * isSDKInit treats as not initialised.
     */
    public static NKBaseSDK getInstance() {
        if (mInstance == null) {
            mInstance = new NKFakeSDK();
        }

        return mInstance;
    }

    // Instantiates the SDK implementation named by "ImplSDK" in config.properties.
    private static void initSDKFromConfig(final Activity activity) {
        NKConfig config = NKConfig.getInstatnce();
        config.init(activity,"config.properties");
        NKLog.MiriRix.d("init start");
        String className = config.getImplSDKClassName();
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // setAccessible lets the implementation keep a private no-argument constructor.
            constructor.setAccessible(true);
            Object impl = constructor.newInstance();
            // If the named class is not a NKBaseSDK subclass, or a reflective step throws,
            // mInstance keeps its previous value, either null or an NKFakeSDK.
            if (impl instanceof NKBaseSDK) {
                mInstance = (NKBaseSDK) impl;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Null only when nothing was ever built; an earlier NKFakeSDK stays in place without this
        // log.
        if (mInstance == null) {
            NKLog.MiriRix.e("init end,class not found,name:%s", className);
        }

    }

    /**
     * Stores the same data as roleLevelup and roleLoggedIn. The zone becomes the current line,
     * which satisfies the lineID part of isUserLogged; role fields go to persistent storage, and
     * roleCTime uses the long overload of putData.
     */
    public void createRole(String roleID, String roleName, String roleLevel, String zoneID, String zoneName, String partyName, long roleCTime) {
        this.lineID = zoneID;
        this.lineName = zoneName;
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleID, roleID);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleName, roleName);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleLevel, roleLevel);
        NKDataCenter.getInstance().putData(NKConsts.KeyGuildName, partyName);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleCreateTime, roleCTime);
    }

    public void enterGame() {
        NKLog.MiriRix.d("enter game: " + mInstance.getClass().getSimpleName());
    }

    public String getGameID() {
        return gameID;
    }

    public String getLineID() {
        return lineID;
    }

    public abstract int getPlatformID();

    public abstract String getVersion();

    /**
     * Works on mInstance rather than this, because the receiver may be the NKFakeSDK from
     * getInstance while initSDKFromConfig has just replaced mInstance with the configured class.
     * Example: getInstance().init(...) before createInstance builds the real class, sets that
     * object's fields and calls its sdkInit.
     */
    public final void init(Activity activity, String gameID, String gameName, boolean screenLandscape, NKListener listener) {
        if (!this.isSDKInit()) {
            NKBaseSDK.initSDKFromConfig(activity);
        }

        if(!this.isSDKInited) {
            NKLog.MiriRix.d("init end,class:%s", mInstance.getClass().getSimpleName());
            mInstance.mCurActivity = activity;
            mInstance.mGameActivity = activity;

            // Device info and storage are initialised before sdkInit so the subclass can read
            // them; NKDataCenter must be initialised before any putData or getStringData call.
            NKDeviceUtil.getInstance().init(mInstance.mGameActivity);
            NKDataCenter.getInstance().init(mInstance.mGameActivity);

            NKPlatformRemoteAPI.getIntance().init();

            mInstance.gameID = gameID;
            mInstance.gameName = gameName;
            mInstance.isLandscape = screenLandscape;
            // listener is set before sdkInit because implementations such as NKFakeSDK call
            // listener.onInit inside it.
            mInstance.listener = listener;

            mInstance.sdkInit();
        }
        // Marked on the receiver, so a later init on the same object skips all setup.
        this.isSDKInited = true;
    }

    /**
     * True only when a configured class, not the NKFakeSDK fallback, is in place.
     */
    public boolean isSDKInit() {

        if (mInstance == null || mInstance instanceof NKFakeSDK) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * A user counts as logged in only if three things hold: a non-empty stored uuid, a non-empty
     * lineID and isLogged set. lineID is null until login, selectLine or a role call sets it, so
     * calling this earlier returns false.
     */
    public boolean isUserLogged() {
        return !NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID).isEmpty() &&
                this.lineID != null && !this.lineID.isEmpty() &&
                isLogged;
    }

    /**
     * Records the zone as the current line. isLogged is not set here, so isUserLogged stays false
     * until other code sets it and stores a uuid.
     */
    public void login(String zoneID, String zoneName) {
        loginBoolean = true;
        NKLog.MiriRix.d("login: " + mInstance.getClass().getSimpleName());
        this.lineID = zoneID;
        this.lineName = zoneName;
        loginCalled = true;
    }

    /**
     * Removes the stored account keys and clears isLogged. lineID is kept, but isUserLogged still
     * returns false because the uuid now reads back as an empty string.
     */
    public void logout() {
        NKLog.MiriRix.d("logout: " + mInstance.getClass().getSimpleName());
        NKDataCenter.getInstance().delData(NKConsts.KeyUUID);
        NKDataCenter.getInstance().delData(NKConsts.KeyAutoCode);
        NKDataCenter.getInstance().delData(NKConsts.KeyToken);
        NKDataCenter.getInstance().delData(NKConsts.KeyPhone);
        NKDataCenter.getInstance().delData(NKConsts.KeyAccount);
        NKDataCenter.getInstance().delData(NKConsts.LoginType);
        isLogged = false;
        loginCalled = false;
    }

    /**
     * This and the lifecycle hooks below only log the implementation class name; subclasses
     * override them to act on activity events.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NKLog.MiriRix.d("onActivityResult: " + mInstance.getClass().getSimpleName());
    }

    public void onCreate() {
        NKLog.MiriRix.d("onCreate: " + mInstance.getClass().getSimpleName());
    }

    public void onDestroy() {
        NKLog.MiriRix.d("onDestroy: " + mInstance.getClass().getSimpleName());
    }

    public void onNewIntent(Intent intent) {
        NKLog.MiriRix.d("onNewIntent: " + mInstance.getClass().getSimpleName());
    }

    public void onPause() {
        NKLog.MiriRix.d("onPause: " + mInstance.getClass().getSimpleName());
    }

    public void onRestart() {
        NKLog.MiriRix.d("onRestart: " + mInstance.getClass().getSimpleName());
    }

    public void onResume() {
        NKLog.MiriRix.d("onResume: " + mInstance.getClass().getSimpleName());
    }

    public void onStart() {
        NKLog.MiriRix.d("onStart: " + mInstance.getClass().getSimpleName());
    }

    public void onStop() {
        NKLog.MiriRix.d("onStop: " + mInstance.getClass().getSimpleName());
    }

    public abstract void sdkPay();

    public abstract void sdkInit();

    /**
     * Refuses to proceed unless isUserLogged holds: it shows an alert on mCurActivity and leaves
     * the stored payInfo unchanged.
     */
    public void pay(final NKPayInfo payInfo) {
        NKLog.MiriRix.d("pay: " + mInstance.getClass().getSimpleName());
        if (!this.isUserLogged()) {
            NKUtil.showAlertDialog(this.mCurActivity, "错误", "必须登录才能支付");
            return;
        } else {
            this.payInfo = payInfo;
        }
        // The uuid and account name are read on the calling thread and captured as finals for the
        // worker.
        final String uuid = NKDataCenter.getInstance().getStringData(NKConsts.KeyUUID);
        final String userName = NKDataCenter.getInstance().getStringData(NKConsts.KeyAccount);
        NKLog.MiriRix.d("pay:" + uuid + "userName" + userName);

        int platformID = this.getPlatformID();
        final String mode;

        // Platform 1 uses the IAPPPAY order mode and any other ID uses Other; NKFakeSDK reports ID
        // 0, so it gets Other.
        if (platformID == 1) {
            mode = NKConsts.PayModeIAPPPAY;
        } else {
            mode = NKConsts.PayModeOther;
        }

        // A single-thread pool with named threads (nksdk-pool-0, and so on) runs the order request
        // off the calling thread.
        ThreadFactory nkFactory = new ThreadFactoryBuilder().setNameFormat("nksdk-pool-%d").build();
        ThreadPoolExecutor nkPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), nkFactory);

        Runnable payRun = new Runnable() {
            @Override
            public void run() {
                // Uses mGameActivity, not mCurActivity, as the context for the order request.
                NKPayRemoteAPI.createOrder(mGameActivity, uuid, userName, mode, payInfo, new NKPayRemoteAPI.CreateOrderCallback() {
                    @Override
                    public void createOrderReply(PayProto.OrderReply orderReply) {
                        // A null reply ends the flow here: payInfo gets no order fields, sdkPay is
                        // not called, and this code sends no listener callback.
                        if (orderReply != null) {
                            // The server's order ID, pre-order ID, timestamp and signature must be
                            // in payInfo before sdkPay runs, since sdkPay takes no arguments and
                            // reads the shared object.
                            payInfo.setOrderID(orderReply.orderID);
                            NKLog.MiriRix.e("orderReply.orderID:"+orderReply.orderID);
                            payInfo.setPrepayid(orderReply.preOrderID);
                            payInfo.setTime(orderReply.timestamp);
                            payInfo.setSign(orderReply.sign);
                            sdkPay();
                        }
                    }
                });
            }
        };

        nkPool.execute(payRun);
    }

    public void quit() {
        NKLog.MiriRix.d("quit: " + mInstance.getClass().getSimpleName());
    }

    /**
     * Undoes setCurrentActivity by pointing dialogs back at the activity given to init.
     */
    public void restoreGameActivity() {
        this.mCurActivity = this.mGameActivity;
    }

    public void roleLevelup(String roleID, String roleName, String roleLevel, String zoneID, String zoneName, String partyName, long roleCTime) {
        this.lineID = zoneID;
        this.lineName = zoneName;
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleID, roleID);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleName, roleName);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleLevel, roleLevel);
        NKDataCenter.getInstance().putData(NKConsts.KeyGuildName, partyName);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleCreateTime, roleCTime);
    }

    /**
     * Final shortcut that passes isNewRole as false.
     */
    public final void roleLoggedIn(String roleID, String roleName, String roleLevel, String zoneID, String zoneName, String partyName, long roleCTime) {
        roleLoggedIn(roleID, roleName, roleLevel, zoneID, zoneName, partyName, roleCTime, false);
    }

    /**
     * The base version ignores isNewRole and stores the same data as createRole.
     */
    public void roleLoggedIn(String roleID, String roleName, String roleLevel, String zoneID, String zoneName, String partyName, long roleCTime, boolean isNewRole) {
        this.lineID = zoneID;
        this.lineName = zoneName;
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleID, roleID);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleName, roleName);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleLevel, roleLevel);
        NKDataCenter.getInstance().putData(NKConsts.KeyGuildName, partyName);
        NKDataCenter.getInstance().putData(NKConsts.KeyRoleCreateTime, roleCTime);
    }

    /**
     * Changes only the current line, which is the zone ID that isUserLogged checks.
     */
    public void selectLine(String zoneID, String zoneName) {
        NKLog.MiriRix.d("select line: " + mInstance.getClass().getSimpleName());
        this.lineID = zoneID;
        this.lineName = zoneName;
    }

    public void setCurrentActivity(Activity activity) {
        this.mCurActivity = activity;
    }

    public void setTencentLoginType(String loginType) {
        this.tencentLoginType = loginType;
    }

    public void submitCustomInfo(String key, String value) {
        NKLog.MiriRix.d("submitCustomInfo -- " + key + ":" + value);
    }

    /**
     * Order matters: logout first clears stored account data and isLogged, then login sets the new
     * zone. With NKFakeSDK the listener sees onLogout before onLogin.
     */
    public void switchAccount(String zoneID, String zoneName) {
        this.logout();
        this.login(zoneID, zoneName);
    }

    public void userCenter() {
        NKLog.MiriRix.d("User Center");
    }

    public abstract boolean hasUserCenter();

    public abstract boolean hasQuitPanel();
}
