package com.ralrarex.approovsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;

import java.security.SecureRandom;

// information about the device and app, and the state of its network
class DeviceInfo {
    private Context context;
    private DiagnosticLogger logger;
    private String deviceId;                    // stable for the install
    private String keyId;                       // stable for the install
    private String destination;                 // destination given by the service, or null
    private boolean invalidateOnIpChange;       // whether IP changes are being looked for
    private String lastAddresses;               // addresses last seen while looking for IP changes

    DeviceInfo(Context context, DiagnosticLogger logger) {
        this.context = context;
        this.logger = logger;
        SharedPreferences prefs = context.getSharedPreferences("approov", Context.MODE_PRIVATE);
        deviceId = storedId(prefs, "deviceId");
        keyId = storedId(prefs, "keyId");
    }

    // get a random id stored under the name, creating it the first time
    private static String storedId(SharedPreferences prefs, String name) {
        String id = prefs.getString(name, null);
        if (id == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            id = Base64Util.encode(random);
            prefs.edit().putString(name, id).commit();
        }
        return id;
    }

    // whether the device has a connected network
    boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            logger.log(ErrorCode.DLE_NO_CONNECTIVITY_SERVICE);
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            logger.log(ErrorCode.DLE_NO_NETWORK_INFO);
            return false;
        }
        if (info.isConnected()) {
            logger.log(ErrorCode.DLE_CONNECTED);
            return true;
        }
        logger.log(ErrorCode.DLE_NOT_CONNECTED);
        return false;
    }

    String getDeviceId() {
        return deviceId;
    }

    String getKeyId() {
        return keyId;
    }

    String getAppPackageName() {
        return context.getPackageName();
    }

    // the app's version code, or 0 if it is not known
    int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(ErrorCode.DLE_PACKAGE_INFO_NOT_FOUND, e.toString());
            return 0;
        }
    }

    String getPlatform() {
        return "Android";
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    String getDeviceModel() {
        return Build.MODEL;
    }

    // the http proxy in use, or "" if there is none
    String getProxies() {
        String host = System.getProperty("http.proxyHost");
        if (host == null)
            return "";
        return host + ":" + System.getProperty("http.proxyPort", "");
    }

    synchronized String getDestination() {
        return destination;
    }

    synchronized void setDestination(String destination) {
        this.destination = destination;
    }

    synchronized void setInvalidateOnIpChange(boolean invalidateOnIpChange) {
        this.invalidateOnIpChange = invalidateOnIpChange;
    }

    // whether the addresses of the active network changed since the last call, once looked for
    synchronized boolean hasIpChanged() {
        if (!invalidateOnIpChange)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = (cm == null) ? null : cm.getLinkProperties(cm.getActiveNetwork());
        String addresses = (properties == null) ? "" : properties.getLinkAddresses().toString();
        boolean changed = (lastAddresses != null) && !lastAddresses.equals(addresses);
        lastAddresses = addresses;
        return changed;
    }
}
