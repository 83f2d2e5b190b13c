/*
 * Gathers device facts for the SDK. init, called from NKBaseSDK.init, caches the carrier name,
 * device ID, Wi-Fi MAC address, screen resolution and model, and the getters return those cached
 * values unchanged. Other methods query live: local IPv4 and IPv6 addresses from the network
 * interfaces, the last known location, the public IPv4 from a remote service, and whether a
 * network is connected. getLocation and isNetAvailable use the context stored by init, so they
 * need init to run first.
 */
package com.miririx;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

import org.json.JSONObject;

public class NKDeviceUtil {
    /**
     * Package-private singleton, created lazily without locking.
     */
    private static NKDeviceUtil mInstance = null;
    private String carrier;
    private String deviceModel;
    private String imei;
    private Context mCtx;
    private String macAddress;
    private String resolution;

    static NKDeviceUtil getInstance() {
        if (mInstance == null) {
            mInstance = new NKDeviceUtil();
        }

        return mInstance;
    }

    /**
     * Null until init runs, and stays null if the telephony service is unavailable.
     */
    String getCarrier() {
        return this.carrier;
    }

    String getDeviceModel() {
        return this.deviceModel;
    }

    /**
     * Scans every interface in enumeration order and returns the first non-loopback IPv4 address;
     * returns null if there is none or if enumeration throws.
     */
    String getIPv4() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same scan for IPv6, but it returns an empty string when nothing is found, not the null that
     * getIPv4 returns, so callers test the two differently.
     */
    String getIPv6() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet6Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";

    }

    String getImei() {
        return this.imei;
    }

    /**
     * Prefers the last GPS fix, then the last network fix; neither call requests a new fix.
     * Returns null when both are absent or when a call throws, for example a SecurityException
     * without location permission.
     */
    Location getLocation() {
        try {
            LocationManager locationManager = (LocationManager) this.mCtx.getSystemService(Context.LOCATION_SERVICE);

            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (gpsLocation != null) {
                return gpsLocation;
            }

            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (networkLocation != null) {
                return networkLocation;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    String getMacAddress() {
        return this.macAddress;
    }


    String  getOuterWebIp4(){
        String ip = "0.0.0.0";
        try{
            URL url_platform = new URL("https://platform.game.example:28080/nik");

            BufferedReader  in = new BufferedReader(
                    new InputStreamReader(url_platform.openStream()));

            String inputLine;
            StringBuffer html = new StringBuffer("");
            while((inputLine = in.readLine()) != null){
                html.append(inputLine+"\r\n");
            }
            in.close();

            JSONObject root = new JSONObject(html.toString());
            // The result field holds a JSON string, not an object, so it is parsed a second time
            // before ip is read.
            JSONObject result = new JSONObject(root.getString(NKConsts.JsonResult));

            ip = result.getString("ip");
            NKLog.MiriRix.d("ip : " + ip);
        } catch (Exception e) {
            // Any failure, including a missing field, yields 0.0.0.0.
            ip = "0.0.0.0";
            e.printStackTrace();
        }
        return ip;
    }



    String getResolution() {
        return this.resolution;
    }

    void init(Context ctx) {
        this.mCtx = ctx;

        TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if(telMgr != null) {
            this.carrier = telMgr.getNetworkOperatorName();
            // getDeviceId is called twice, and a null result is stored as an empty string. Android
            // 10 and later refuse it to normal apps, which leaves it empty too.
            try {
                this.imei = (telMgr.getDeviceId() == null ? "" : telMgr.getDeviceId());
            } catch (SecurityException e) {
                this.imei = "";
            }
        }

        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // The MAC address is read twice; a null result is stored as an empty string.
        this.macAddress = (wm.getConnectionInfo().getMacAddress() == null ? "" : wm.getConnectionInfo().getMacAddress());

        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            // Height comes first: a display of 1080 by 1920 in portrait gives "1920*1080".
            this.resolution = String.valueOf(dm.heightPixels) + "*" + String.valueOf(dm.widthPixels);
        } catch (Exception ex) {
            this.resolution = "unknown";
        }

        this.deviceModel = Build.MODEL;
        return;
    }

    /**
     * Counts only an active network in the CONNECTED state; a connecting or absent network gives
     * false.
     */
    boolean isNetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mCtx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

}
