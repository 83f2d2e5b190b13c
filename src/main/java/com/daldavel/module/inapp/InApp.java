/*
 * Passes the game's in-app purchase calls to one store billing library at a time. iapInitialize
 * picks the DefaultBilling subclass by target number and gives it the shared InAppCallback, and
 * every later call goes straight to that object. The test-server switch and the licence callback
 * can be set before or after initialization: they are held in fields and replayed once a library
 * exists. While no library exists, purchase and restore requests fail through the callback instead
 * of throwing, and the other calls do nothing.
 */
package com.daldavel.module.inapp;

import android.app.Activity;
import android.content.Intent;

import com.daldavel.module.inapp.amazon.AmazonBilling;
import com.daldavel.module.inapp.ozstore.OZstoreBilling;
import com.daldavel.module.inapp.thirdpartybilling.ThirdPartyBilling;
import com.daldavel.module.inapp.tstore.TstoreBilling;
import com.daldavel.module.manager.ModuleManager;

/**
 * In-app purchase through the store libraries: builds the billing library of the target that
 * iapInitialize names (2 T store, 4 LG U+, 5 third-party billing, 10 Amazon) and hands it each
 * call; its results reach the InAppCallback. The other targets' libraries are not in this build:
 * such a target is reported as not supported.
 */
public class InApp {
    private final Activity activity;
    private final InAppCallback callback;
    /**
     * Null until iapInitialize gets a supported target; each later iapInitialize replaces it with
     * a new object.
     */
    private DefaultBilling billing = null;
    /**
     * -1 until iapInitialize. An unsupported target is kept too, so the not-supported messages
     * name the number that was asked for.
     */
    private int target = -1;
    private boolean useTestServer = false;
    /**
     * Held only until a library takes it. authorizeLicense passes it on and clears it, so one
     * callback is handed over once.
     */
    private LicenseCallback licenseCallback = null;

    public InApp(Activity activity, InAppCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static ModuleManager.SERVER_STATE getServerState() {
        return ModuleManager.getInstance().getServerState();
    }

    public void setLogged(boolean logged) {
        DefaultBilling.logger.setLogged(logged);
    }

    /** Kept for the library that iapInitialize builds, when there is none yet. */
    public void iapUseTestServer() {
        useTestServer = true;
        if (billing != null) {
            billing.iapUseTestServer();
        }
    }

    /** Kept for the library that iapInitialize builds, when there is none yet. */
    public void iapAuthorizeLicense(LicenseCallback licenseCallback) {
        this.licenseCallback = licenseCallback;
        if (billing != null) {
            authorizeLicense();
        }
    }

    /** Returns the library's answer, or -1 when the target is not supported. */
    public int iapInitialize(int target, String[] pids, String appId, boolean autoVerify) {
        this.target = target;
        // For example, target 3 gives null here, so the call logs the warning, fails any waiting
        // licence callback and returns -1.
        billing = createBilling(target);
        if (billing == null) {
            DefaultBilling.logger.w("[InApp] target " + target + " is not supported");
            if (licenseCallback != null) {
                licenseCallback.AUTHORIZE_LICENSE_FAILED("target " + target + " is not supported");
                licenseCallback = null;
            }
            return -1;
        }
        // Set before the library's own iapInitialize, so anything the library reports from then on
        // reaches the game's callback.
        billing.callback = callback;
        // The switch is applied before initialization so the library starts out against the test
        // server.
        if (useTestServer) {
            billing.iapUseTestServer();
        }
        int result = billing.iapInitialize(pids, appId, autoVerify, 0);
        // The licence check runs only after the library is initialized; a callback given earlier
        // has waited in the field until now.
        if (licenseCallback != null) {
            authorizeLicense();
        }
        return result;
    }

    private DefaultBilling createBilling(int target) {
        switch (target) {
        case 2:
            return new TstoreBilling(activity);
        case 4:
            return new OZstoreBilling(activity);
        case 5:
            return new ThirdPartyBilling(activity);
        case 10:
            return new AmazonBilling(activity);
        default:
            return null;
        }
    }

    private void authorizeLicense() {
        // Hands the callback over and clears the field before asking. A repeated
        // iapAuthorizeLicense or iapInitialize then finds nothing left to pass on twice.
        billing.licenseCallback = licenseCallback;
        licenseCallback = null;
        billing.iapAuthorizeLicense();
    }

    public void iapUninitialize() {
        if (billing != null) {
            billing.iapUninitialize();
        }
    }

    public int getBillingTargetNumber() {
        return target;
    }

    public void iapStoreStart() {
        if (billing != null) {
            billing.iapStoreStart();
        }
    }

    public void iapStoreEnd() {
        if (billing != null) {
            billing.iapStoreEnd();
        }
    }

    public void iapBuyItem(String pid, int quantity, String uid, String additionalInfo) {
        if (billing != null) {
            billing.iapBuyItem(pid, quantity, uid, additionalInfo);
        } else {
            callback.BUY_FAILED(pid, quantity, uid, additionalInfo, notSupported());
        }
    }

    public void iapRestoreItem(String uid) {
        if (billing != null) {
            billing.iapRestoreItem(uid);
        } else {
            // A restore names only the user, so the failure carries an empty pid, quantity 0 and
            // empty info.
            callback.BUY_FAILED("", 0, uid, "", notSupported());
        }
    }

    private InAppCallback.ErrorStateValue notSupported() {
        return new InAppCallback.ErrorStateValue("c2s", "-1", "target " + target + " is not supported");
    }

    public void iapBuyFinish() {
        if (billing != null) {
            billing.iapBuyFinish();
        }
    }

    /** None of the stores in this build keeps a balance. */
    public int iapRequestBalance(String uid) {
        // Always throws, whatever the uid and whether or not a library exists.
        throw new UnsupportedOperationException("no store in this build keeps a balance");
    }

    /** None of the stores in this build can be chosen in place of the current one. */
    public void iapSelectTarget(SelectTargetCallback selectTargetCallback) {
        // Always fails at once and reports the current target, which is -1 before iapInitialize.
        selectTargetCallback.TARGETING_FAILED(target);
    }

    public void onActivityStarted() {
    }

    public void onActivityRestarted() {
    }

    public void onActivityResumed() {
        // Forwarded only after a library exists; before iapInitialize a resume is dropped, not
        // queued.
        if (billing != null) {
            billing.resume();
        }
    }

    public void onActivityPaused() {
        if (billing != null) {
            billing.pause();
        }
    }

    public void onActivityStopped() {
    }

    public void onActivityDestroyed() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
