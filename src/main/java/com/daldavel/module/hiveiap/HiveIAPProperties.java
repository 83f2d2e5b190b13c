/*
 * Keeps HiveIAP's key-value settings, such as the selected market and a pending purchase
 * transaction, in a java.util.Properties held by one process-wide instance. loadProperties merges
 * a private app file into memory, getProperty, setProperty and removeProperty act only on the
 * in-memory copy, and storeProperties writes the whole copy back. The file name comes from a
 * static field that setStaging picks per server state, so setStaging needs to run before load and
 * store. Switching the target later does not clear values already loaded; the next store writes
 * them to the new file.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class HiveIAPProperties {
    private static final String LIVE_HIVEIAP_PROPERTIES = "hiveiap.props";
    private static final String SANDBOX_HIVEIAP_PROPERTIES = "sandbox-hiveiap.props";
    private static final String STAGING_HIVEIAP_PROPERTIES = "test-hiveiap.props";

    /**
     * Created on the first getInstance call; volatile makes the stored reference visible to other
     * threads.
     */
    private static volatile HiveIAPProperties mInstance = null;
    /**
     * Read on every load and store rather than cached, so changing it redirects the next file
     * access.
     */
    protected static String TARGET_HIVEIAP_PROPERTIES = LIVE_HIVEIAP_PROPERTIES;

    private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

    public static final String SELECTED_MARKET_PROPERTY = "selected_market";
    // Apple App Store
    public static final String SELECTED_MARKET_VALUE_APPLE_APPSTORE = String.valueOf(1);
    // Google Play Store
    public static final String SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE = String.valueOf(2);
    // DaldaVel LEBI
    public static final String SELECTED_MARKET_VALUE_DALDAVEL_LEBI = String.valueOf(3);
    // ONE store
    public static final String SELECTED_MARKET_VALUE_LOCAL_ONESTORE = String.valueOf(4);

    public static final String PURCHASE_TRANSACTION_PROPERTY = "purchase_transaction";
    public static final String PURCHASE_TRANSACTION_LEBI_TRADENO_PROPERTY = "purchase_transaction_lebi_tradeno";
    public static final String PURCHASE_TRANSACTION_PID_PROPERTY = "purchase_transaction_game_pid";
    public static final String PURCHASE_TRANSACTION_ONESTORE_RESPONSE_PROPERTY = "purchase_transaction_onestore_response";
    public static final String PURCHASE_TRANSACTION_VALUE_NONE = "purchase_transaction_none";
    /**
     * Transaction values reuse the market codes, so a stored transaction value equals the
     * selected-market value for the same store.
     */
    public static final String PURCHASE_TRANSACTION_VALUE_APPLE_APPSTORE = SELECTED_MARKET_VALUE_APPLE_APPSTORE;
    public static final String PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE = SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE;
    public static final String PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI = SELECTED_MARKET_VALUE_DALDAVEL_LEBI;
    public static final String PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE = SELECTED_MARKET_VALUE_LOCAL_ONESTORE;

    private Properties prop = null;

    Context context;

    /**
     * Only the application context is kept, so the singleton does not hold on to an Activity.
     */
    private HiveIAPProperties(Context context) {
        logger.v("[HiveIAP] create HiveIAPProperties");
        this.context = context.getApplicationContext();
        this.prop = new Properties();
    }

    /**
     * The context from the first call is the one kept; later calls return that instance and ignore
     * their argument.
     */
    public static HiveIAPProperties getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HiveIAPProperties(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * LIVE_SERVER and any state without its own case both select the live file.
     */
    protected static void setStaging(ModuleManager.SERVER_STATE serverState) {
        switch (serverState) {
        case STAGING_SERVER:
            TARGET_HIVEIAP_PROPERTIES = STAGING_HIVEIAP_PROPERTIES;
            break;
        case SANDBOX_SERVER:
            TARGET_HIVEIAP_PROPERTIES = SANDBOX_HIVEIAP_PROPERTIES;
            break;
        case LIVE_SERVER:
        default:
            TARGET_HIVEIAP_PROPERTIES = LIVE_HIVEIAP_PROPERTIES;
            break;
        }
    }

    /**
     * Properties.getProperty returns null for a key that is absent.
     */
    public String getProperty(String strKey) {
        String value = prop.getProperty(strKey);
        logger.d("[HiveIAP][getProperty]name=" + strKey + ", value=" + value);
        return value;
    }

    /**
     * Properties.load adds keys and overwrites matching ones but keeps keys the file lacks; a
     * missing or unreadable file only logs a warning and leaves memory unchanged.
     */
    public void loadProperties() {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(TARGET_HIVEIAP_PROPERTIES);
            prop.load(fis);
        } catch (FileNotFoundException e) {
            logger.w("[HiveIAP][loadProperties] FileNotFoundException " + e.toString());
        } catch (IOException e) {
            logger.w("[HiveIAP][loadProperties] IOException " + e.toString());
        } catch (Exception e) {
            logger.w("[HiveIAP][loadProperties] Exception " + e.toString());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        logger.d("[HiveIAP][loadProperties]" + prop.toString());
    }

    /**
     * Removes the key from memory only; the file changes on the next storeProperties.
     */
    public void removeProperty(String strKey) {
        logger.d("[HiveIAP][removeProperty] " + strKey);
        prop.remove(strKey);
    }

    public void setProperty(String strKey, String strVal) {
        logger.d("[HiveIAP][setProperty]name=" + strKey + ", value=" + strVal);
        // Null becomes "" because Properties, a Hashtable, rejects null values; a key set to null
        // or to "" therefore reads back as "".
        if (TextUtils.isEmpty(strVal)) {
            strVal = "";
        }
        prop.setProperty(strKey, strVal);
    }

    /**
     * Overwrites the whole file with the current map, since MODE_PRIVATE truncates the old
     * content; failures are logged, not thrown.
     */
    public synchronized void storeProperties() {
        logger.d("[HiveIAP] [storeProperties]" + prop.toString());

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(TARGET_HIVEIAP_PROPERTIES, Context.MODE_PRIVATE);
            prop.store(fos, null);
        } catch (FileNotFoundException e) {
            logger.w("[HiveIAP][storeProperties] FileNotFoundException " + e.toString());
        } catch (IOException e) {
            logger.w("[HiveIAP][storeProperties] IOException " + e.toString());
        } catch (Exception e) {
            logger.w("[HiveIAP][storeProperties] Exception " + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
