/*
 * Loads SDK settings from a properties file in the app's assets and serves them through typed
 * getters; it also sets the NKLog levels from a one-line "log" asset. One shared instance is used,
 * and init must run before any getter because properties stays null until then. String getters
 * return an empty string for a missing key, and integer getters return 0 for a missing or
 * non-numeric value.
 */
package com.miririx;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class NKConfig {
    private final static String ImplSDK = "ImplSDK";
    private final static String APP_KEY = "APP_KEY";
    private final static String SECURITY_KEY = "SECURITY_KEY";
    private final static String PLAT_FROMID = "PlatformID";

    private final static String LoginHost = "LoginHost";
    private final static String LoginPort = "LoginPort";

    private final static String PayHost = "PayHost";
    private final static String PayPort = "PayPort";
    private final static String PlatformHost = "PlatformHost";
    private final static String PlatformPort = "PlatformPort";
    private final static String IAppPayAppID = "IAppPay_AppID";
    private final static String Wechat_APPID = "Wechat_APPID";

    public static NKConfig instance;
    private Properties properties = null;

    /**
     * Lazily creates the shared instance without locking; it holds no settings until init runs.
     */
    public static NKConfig getInstatnce() {
        if(instance == null) {
            instance = new NKConfig();
        }
        return instance;
    }

    public String getAppKey() {
        String result = properties.getProperty(APP_KEY,"");
        return result;
    }

    public String getAppSecurityKey() {
        String result = properties.getProperty(SECURITY_KEY,"");
        return result;
    }

    /**
     * Reads any key as an integer. A missing key parses the default "0"; a value such as "abc"
     * makes parseInt throw, which is logged and yields 0.
     */
    public int getConfigIntValue(String key) {
        int result = 0;
        try {
            String strValue = properties.getProperty(key,"0");
            result = Integer.parseInt(strValue);
        } catch(Exception e) {
            NKLog.MiriRix.e(e);
        }
        return result;
    }

    public String getConfigValue(String key) {
        String result = properties.getProperty(key,"");
        return result;
    }

    public String getIAppPayAppID() {
        String result = properties.getProperty(IAppPayAppID,"");
        return result;
    }

    /**
     * Unlike the other getters this has no default, so a missing ImplSDK key gives null.
     */
    public String getImplSDKClassName() {
        String result = properties.getProperty(ImplSDK);
        return result;
    }

    public String getLoginHost() {
        String result = properties.getProperty(LoginHost,"");
        return result;
    }

    public int getLoginPort(){
        int result = 0;
        try {
            String strValue = properties.getProperty(LoginPort,"0");
            result = Integer.parseInt(strValue);
        } catch(Exception e) {
            NKLog.MiriRix.e(e);
        }
        return result;
    }

    public String getPayHost() {
        String result = properties.getProperty(PayHost,"");
        return result;
    }

    public int getPayPort() {
        int result = 0;
        try {
            String strValue = properties.getProperty(PayPort,"0");
            result = Integer.parseInt(strValue);
        } catch(Exception e) {
            NKLog.MiriRix.e(e);
        }
        return result;
    }

    public String getPlatformHost() {
        String result = properties.getProperty(PlatformHost,"");
        return result;
    }

    /**
     * Returned as raw text with an empty-string default, unlike the port getters, which parse to
     * int.
     */
    public String getPlatformID() {
        String result = properties.getProperty(PLAT_FROMID,"");
        return result;
    }

    public int getPlatformPort() {
        int result = 0;
        try {
            String strValue = properties.getProperty(PlatformPort,"0");
            result = Integer.parseInt(strValue);
        } catch(Exception e) {
            NKLog.MiriRix.e(e);
        }
        return result;
    }

    public String getWechatAppID() {
        String result = properties.getProperty(Wechat_APPID,"");
        return result;
    }

    /**
     * Creates a new Properties on each call, so a second init discards earlier values before
     * loading.
     */
    public void init(Context ctx, String fileName) {
        properties = new Properties();

        try {
            InputStream buildInfoFile = ctx.getAssets().open("log");
            BufferedReader br = new BufferedReader(new InputStreamReader(buildInfoFile));
            // Only the first line is read. "verbose" or "debug" lowers the log threshold; anything
            // else keeps ERROR, including other spellings such as "Debug".
            String s = br.readLine();
            int level = android.util.Log.ERROR;
            // readLine returns null on an empty file, so the comparisons are made on the
            // constants and an empty file leaves the level at ERROR.
            if ("verbose".equals(s)) {
                level = android.util.Log.VERBOSE;
            } else if ("debug".equals(s)) {
                level = android.util.Log.DEBUG;
            }

            NKLog.MiriRix.setLevel(level);
            NKLog.gRPC.setLevel(level);

        } catch (IOException e) {
            // A missing log asset sets both loggers to ERROR before the config is read.
            NKLog.MiriRix.setLevel(android.util.Log.ERROR);
            NKLog.gRPC.setLevel(android.util.Log.ERROR);
            NKLog.MiriRix.e(e);
        }

        try {
            InputStream fis = ctx.getAssets().open(fileName);
            // Properties.load reads the stream as ISO 8859-1 text, so non-Latin values need
            // unicode escapes.
            properties.load(fis);
        } catch(IOException e) {
            NKLog.MiriRix.e(e);
            // Without the config file the process ends here, so getters are never reached with an
            // empty properties object.
            System.exit(0);
        }
    }

}
