package com.ralrarex.approovsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's operating configuration: identity, network rules, pins and host table. It starts from
 * the config given at initialization and is replaced by signed updates from the service.
 */
class AppConfig {

    // the state of the configuration as seen by fetch results
    enum ConfigState {
        Initial,        // the config given at initialization, before any reply
        Received,       // a reply has been received since the last update
        Updated         // an update was applied by the latest reply
    }

    private Context context;
    private DiagnosticLogger logger;
    private HttpTransport transport;
    private ConfigState configState = ConfigState.Initial;
    private int forcedVersion;                  // version reported instead of the config's, or 0

    // values of the applied config
    private int version;
    private String digest;
    private String appId;
    private String keyId;
    private String acvDate;
    private String userAgent;
    private String productVersion;
    private String updateKey;
    private long fetchTimeoutMs;
    private boolean failover;
    private Map<String, List<String>> pinnedHosts;
    private Map<String, String> hosts;
    private NetworkRules rules;
    private NetworkRules reportRules;

    AppConfig(Context context, DiagnosticLogger logger, HttpTransport transport) {
        this.context = context;
        this.logger = logger;
        this.transport = transport;
    }

    /** Apply a configuration, keeping the current one if it is refused
     * @param text
     *   the config as JSON or, for an update, as a JWT signed with the current config's update key
     * @param deviceId
     *   this device's id, which an update that names a device must match
     * @param isUpdate
     *   whether the text is a signed update
     * @return whether the configuration was applied
     */
    synchronized boolean applyConfig(String text, String deviceId, boolean isUpdate) {
        JSONObject json;
        if (isUpdate) {
            json = verifyUpdate(text, deviceId);
            if (json == null)
                return false;
        } else {
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                logger.log(ErrorCode.DLE_JSON_CONFIG_EXCEPTION, e.toString());
                return false;
            }
        }

        try {
            Map<String, List<String>> newPins = new HashMap<>();
            JSONObject pins = json.optJSONObject("pins");
            if (pins != null) {
                for (Iterator<String> iter = pins.keys(); iter.hasNext(); ) {
                    String host = iter.next();
                    JSONArray hashes = pins.getJSONArray(host);
                    List<String> hashList = new ArrayList<>();
                    for (int i = 0; i < hashes.length(); i++)
                        hashList.add(hashes.getString(i));
                    newPins.put(host, hashList);
                }
            }
            Map<String, String> newHosts = new HashMap<>();
            JSONObject hostTable = json.optJSONObject("hosts");
            if (hostTable != null) {
                for (Iterator<String> iter = hostTable.keys(); iter.hasNext(); ) {
                    String host = iter.next();
                    newHosts.put(host, hostTable.getString(host));
                }
            }
            NetworkRules newRules = buildRules(json.getJSONObject("rules"));
            NetworkRules newReportRules = buildRules(json.getJSONObject("reportRules"));
            String newAppId = json.getString("appId");
            String newKeyId = json.getString("keyId");
            int newVersion = json.getInt("version");

            version = newVersion;
            appId = newAppId;
            keyId = newKeyId;
            acvDate = json.optString("acvDate");
            userAgent = json.optString("userAgent");
            productVersion = json.optString("productVersion");
            updateKey = json.optString("updateKey", null);
            fetchTimeoutMs = json.optLong("fetchTimeoutMs", 20000);
            failover = json.optBoolean("failover");
            pinnedHosts = newPins;
            hosts = newHosts;
            rules = newRules;
            reportRules = newReportRules;
            digest = Base64Util.encode(RequestBuilder.sha256(json.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | MalformedURLException e) {
            logger.log(isUpdate ? ErrorCode.DLE_CONFIG_UPDATE_INCOMPATIBLE : ErrorCode.DLE_JSON_CONFIG_EXCEPTION, e.toString());
            return false;
        }

        forcedVersion = 0;
        if (isUpdate) {
            configState = ConfigState.Updated;
            logger.log(ErrorCode.DLE_UPDATE_CONFIG_VERSION, String.valueOf(version));
        } else {
            logger.log(ErrorCode.DLE_BASE_CONFIG_VERSION, String.valueOf(version));
        }
        return true;
    }

    // verify a signed update, giving its config or null if it is refused
    private JSONObject verifyUpdate(String text, String deviceId) {
        if (updateKey == null) {
            logger.log(ErrorCode.DLE_CONFIG_UPDATE_NOPUBKEY);
            return null;
        }
        byte[] publicKey = Base64Util.decode(updateKey);
        if (publicKey == null) {
            logger.log(ErrorCode.DLE_CONFIG_UPDATE_BADPUBKEY);
            return null;
        }
        Jwt jwt;
        try {
            jwt = new Jwt(logger, text);
        } catch (IllegalArgumentException e) {
            logger.log(ErrorCode.DLE_CONFIG_UPDATE_INVALID, e.toString());
            return null;
        }
        if (!jwt.verifySignature(publicKey)) {
            logger.log(ErrorCode.DLE_CONFIG_UPDATE_VERIFY_FAIL);
            return null;
        }
        JSONObject payload = jwt.getPayload();
        if (payload == null) {
            logger.log(ErrorCode.DLE_CONFIG_UPDATE_PAYLOAD_FAIL);
            return null;
        }
        int newVersion;
        try {
            newVersion = payload.getInt("version");
        } catch (JSONException e) {
            logger.log(ErrorCode.DLE_GET_JSON_VERSION_ERROR, e.toString());
            return null;
        }
        if (newVersion <= version) {
            logger.log(ErrorCode.DLE_UPDATE_VERSION_REJECTED, newVersion + "<=" + version);
            return null;
        }
        String did = payload.optString("did", null);
        if ((did != null) && !did.equals(deviceId)) {
            logger.log(ErrorCode.DLE_UPDATE_CONFIG_REJECTED, did);
            return null;
        }
        return payload;
    }

    // build the network rules of each type named in the JSON object
    private NetworkRules buildRules(JSONObject types) throws JSONException, MalformedURLException {
        NetworkRules result = new NetworkRules(logger, transport);
        for (Iterator<String> iter = types.keys(); iter.hasNext(); ) {
            String key = iter.next();
            NetworkRules.NetworkRuleType type = NetworkRules.NetworkRuleType.fromKey(key);
            if (type == null)
                throw new JSONException("unknown network rule type " + key);
            JSONArray list = types.getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                JSONObject rule = list.getJSONObject(i);
                JSONArray retry = rule.getJSONArray("retry");
                Set<Integer> retryStatusCodes = new HashSet<>();
                for (int j = 0; j < retry.length(); j++)
                    retryStatusCodes.add(retry.getInt(j));
                result.addRule(type, rule.getString("name"), new URL(rule.getString("url")), rule.getInt("timeout"),
                        retryStatusCodes, rule.getInt("minBackoff"), rule.getInt("maxBackoff"));
            }
        }
        return result;
    }

    synchronized ConfigState getConfigState() {
        return configState;
    }

    // a reply moves the state on from the initial config, or from a reported update
    synchronized void onResponseReceived() {
        configState = ConfigState.Received;
    }

    synchronized boolean isFailoverEnabled() {
        return failover;
    }

    synchronized long getFetchTimeoutMs() {
        return fetchTimeoutMs;
    }

    synchronized boolean hasNoPins() {
        return pinnedHosts.isEmpty();
    }

    // the same map is returned until the config changes, as the transport compares by identity
    synchronized Map<String, List<String>> getPinnedHosts() {
        return pinnedHosts;
    }

    synchronized Map<String, String> getHosts() {
        return hosts;
    }

    synchronized String getConfigDigest() {
        return digest;
    }

    synchronized String getKeyId() {
        return keyId;
    }

    synchronized String getConfigVersion() {
        return String.valueOf((forcedVersion != 0) ? forcedVersion : version);
    }

    // the version reported until the next update
    synchronized void setForcedVersion(int forcedVersion) {
        this.forcedVersion = forcedVersion;
    }

    synchronized NetworkRules getRules(boolean report) {
        return report ? reportRules : rules;
    }

    synchronized String getAppId() {
        return appId;
    }

    synchronized String getAcvDate() {
        return acvDate;
    }

    synchronized String getUserAgent() {
        return userAgent;
    }

    synchronized String getProductVersion() {
        return productVersion;
    }

    // the app's version name, or "" if it is not known
    String getAppVersion() {
        PackageInfo info = getPackageInfo(0);
        return ((info == null) || (info.versionName == null)) ? "" : info.versionName;
    }

    // the SHA-256 of the app's signing certificate, or "" if it is not known
    String getAppSignature() {
        PackageInfo info = getPackageInfo(PackageManager.GET_SIGNATURES);
        if ((info == null) || (info.signatures == null) || (info.signatures.length == 0))
            return "";
        return Base64Util.encode(RequestBuilder.sha256(info.signatures[0].toByteArray()));
    }

    private PackageInfo getPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(ErrorCode.DLE_APP_INFO_NOT_FOUND, e.toString());
            return null;
        }
    }
}
