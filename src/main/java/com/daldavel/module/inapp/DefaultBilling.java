/*
 * Subclasses implement the abstract iap hooks and the pause and resume hooks; the shared helpers
 * give them device identity, SHA-1 keys, blocking JSON posts, network checks, dialogs and
 * persisted settings. Results go back only through resultPostInApp and resultPostLicense, which
 * drop them while no callback is set. Each instance gets a settings file named after its concrete
 * class, loaded once in the constructor.
 */
package com.daldavel.module.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.daldavel.module.C2SModule;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Http;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.UUID;

/**
 * The base of each store's billing library, which InApp builds for its target: what the stores
 * share (the app and device data, the server calls, the dialogs, the log) and the results, which
 * go to InApp's callback.
 */
public abstract class DefaultBilling {
    static final Logger logger = LoggerGroup.createLogger("InApp");

    /**
     * Static, so every store instance in the process sees one shared value.
     */
    protected static String appid = "";

    public Activity activity;
    public boolean autoVerify = false;
    protected String VERSION = "";
    protected int CallBackRef = 0;
    protected boolean isUseTestServer = false;
    protected boolean useRestoring = false;
    protected String Toast_NetworkInactive = "The network is not active.";
    protected LicenseCallback licenseCallback = null;
    protected ModuleData moduleData;
    protected PropertyUtil propertyUtil;
    /**
     * Package-private and null until set from within the package; while null, resultPostInApp
     * returns without calling anything.
     */
    InAppCallback callback = null;

    public DefaultBilling(Activity activity) {
        this.activity = activity;
        moduleData = ModuleManager.getDatas(activity);
        // getClass() is the concrete subclass, so each store gets its own file: a subclass named X
        // reads X.properties.
        propertyUtil = new PropertyUtil(activity, getClass().getSimpleName());
    }

    protected abstract int iapInitialize(String[] pids, String appId, boolean autoVerify, int callBackRef);

    protected abstract void iapUninitialize();

    protected abstract void iapBuyItem(String pid, int quantity, String uid, String additionalInfo);

    protected abstract void iapRestoreItem(String uid);

    protected abstract void iapBuyFinish();

    protected abstract void iapStoreStart();

    protected abstract void iapStoreEnd();

    protected abstract void pause();

    protected abstract void resume();

    /** A store that checks no licence grants none. */
    protected void iapAuthorizeLicense() {
        // Called synchronously, so the licence callback hears the refusal before this method
        // returns.
        resultPostLicense(101, "this store checks no licence");
    }

    protected void iapUseTestServer() {
        isUseTestServer = true;
    }

    public static void LogI(String msg) {
        logger.i("[InApp] " + msg);
    }

    /** The SHA-1 of text in hex, which keys the stores' rows. */
    public static String makeHash(String text) {
        try {
            StringBuilder hash = new StringBuilder();
            // Each byte prints as two lowercase hex digits, %02x padding small values (0x0a gives
            // "0a"), so the 20-byte digest always yields 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            // Any failure, including a null text, leaves as an unchecked IllegalStateException,
            // never as a null hash.
            throw new IllegalStateException(e);
        }
    }

    /** This device's id for the billing servers, made from its Android id. */
    protected String GetUDID() {
        // nameUUIDFromBytes gives the same UUID for the same id on every call; String.valueOf
        // turns a null id into the text "null" first, and getBytes uses the platform's default
        // charset.
        return UUID.nameUUIDFromBytes(String.valueOf(moduleData.getAndroidID()).getBytes()).toString();
    }

    /** The signed-in user's vid, which the module's top level holds; null while nobody is signed in. */
    protected String getVID() {
        return C2SModule.getVID();
    }

    /** Posts the JSON text to url and returns the server's answer, or null when there is none. */
    public String sendToServer(String json, String url) {
        LogI("sendToServer : " + json);
        HttpURLConnection conn = null;
        try {
            // Blocks the calling thread until the reply or the timeout, so it must not run on
            // Android's main thread.
            conn = Http.open(url, 10000, 10000);
            Http.send(conn, Http.JSON, json);
            // no check for 200: any reply that the connection can read is the answer
            String response = Http.read(conn);
            LogI("sendToServer RESPONSE : " + response);
            return response;
        } catch (IOException e) {
            LogI("sendToServer IOException : " + e);
            // Null stands for any I/O failure, in connecting or in reading; callers must check for
            // it.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Whether a network is up; if not, the user is told. */
    protected boolean checkNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        // The toast is posted to the UI thread so the check can run on any thread; false returns
        // at once, before the toast shows.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, Toast_NetworkInactive, Toast.LENGTH_SHORT).show();
            }
        });
        return false;
    }

    /** Tells the user that an earlier purchase is still pending; their OK runs process on it. */
    protected void showPreviousProgressInfoDialog(final Activity activity, final Runnable process) {
        // Shown on the UI thread; process runs later on that thread when OK is tapped, never
        // before this method returns.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Not cancelable, so the back key cannot close it and OK is the only button that
                // does.
                new AlertDialog.Builder(activity)
                        .setMessage("A purchase that was not finished has been found. It is processed now.")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                process.run();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Hands a result to InApp's callback: 1 the item list, 2 a purchase, 3 a failure, 4 a cancel,
     * 5 a restored item.
     */
    public void resultPostInApp(int type, String pid, int quantity, String uid, String additionalInfo, Object obj) {
        LogI("resultPostInApp : " + type + ", pid : " + pid);
        // Without a callback the result is only logged and dropped.
        if (callback == null) {
            return;
        }
        switch (type) {
        case 1:
            callback.GET_ITEM_LIST(pid, quantity, uid, additionalInfo, obj);
            break;
        case 2:
            callback.BUY_SUCCESS(pid, quantity, uid, additionalInfo, obj);
            break;
        case 3:
            callback.BUY_FAILED(pid, quantity, uid, additionalInfo, obj);
            break;
        case 4:
            callback.BUY_CANCELED(pid, quantity, uid, additionalInfo, obj);
            break;
        case 5:
            callback.RESTORE_SUCCESS(pid, quantity, uid, additionalInfo, obj);
            break;
        // Other types, such as 0 or 6, are logged and ignored.
        default:
            break;
        }
    }

    /** 100 (with "licence id|signature") grants the licence; any other code refuses it. */
    protected void resultPostLicense(int code, String msg) {
        if (licenseCallback == null) {
            return;
        }
        // Only exactly 100 succeeds; the default iapAuthorizeLicense passes 101 and so refuses.
        if (code == 100) {
            licenseCallback.AUTHORIZE_LICENSE_SUCCESS(msg);
        } else {
            licenseCallback.AUTHORIZE_LICENSE_FAILED(msg);
        }
    }

    /** A store's own settings, kept in a file of the app so that they outlive the process. */
    protected static class PropertyUtil {
        private final File file;
        private final Properties properties = new Properties();

        PropertyUtil(Context context, String name) {
            // Kept in the app's private files directory, one file per name.
            file = new File(context.getFilesDir(), name + ".properties");
            // A missing file leaves the properties empty; a read error is printed and keeps
            // whatever was loaded before it.
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Not synchronized, unlike the two writers.
         */
        public String getProperty(String key) {
            return properties.getProperty(key);
        }

        /**
         * The change stays in memory until storeProperty writes the file.
         */
        public synchronized void setProperty(String key, String value) {
            properties.setProperty(key, value);
        }

        public synchronized void storeProperty(String comments) {
            // Rewrites the whole file each time with every key held in memory; a write error is
            // printed and the in-memory values remain.
            try (FileOutputStream out = new FileOutputStream(file)) {
                properties.store(out, comments);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
