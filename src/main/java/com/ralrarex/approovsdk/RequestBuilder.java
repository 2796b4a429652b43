package com.ralrarex.approovsdk;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the messages sent to the attestation service, and the measurement hashes and proofs.
 */
class RequestBuilder {

    // the types of request message
    enum RequestType {
        REQUEST_BASIC,
        REQUEST_CALIBRATION,
        REQUEST_ATTEST
    }

    // seven values that describe the SDK, app and device
    class SdkInfo {
        final String[] values;

        SdkInfo(String sdkVersion, String info1, String info2, String info3, String info4, String info5, String info6) {
            values = new String[] { sdkVersion, info1, info2, info3, info4, info5, info6 };
        }
    }

    // the parameters of a request message
    class RequestParams {
        final String requestProtectionToken;
        final String metrics;
        final String attestReason;
        final String dataHash;
        final String safetyNetApiKey;
        final String probeResult;
        final String arc;
        final String failoverMessage;

        RequestParams(String requestProtectionToken, String metrics, String attestReason, String dataHash,
                      String safetyNetApiKey, String probeResult, String arc, String failoverMessage) {
            this.requestProtectionToken = requestProtectionToken;
            this.metrics = metrics;
            this.attestReason = attestReason;
            this.dataHash = dataHash;
            this.safetyNetApiKey = safetyNetApiKey;
            this.probeResult = probeResult;
            this.arc = arc;
            this.failoverMessage = failoverMessage;
        }
    }

    // a message to send, with the option flags in force when it was built
    class Message {
        String encoded;                 // header-safe hash of the body, or null if the message could not be made
        byte[] body;                    // the message body
        long minRefreshMs;              // minimum time between token fetches
        boolean invalidateOnIpChange;   // whether an IP change invalidates the token

        // the fixed message of the given text
        Message(String text) {
            this(text.getBytes(StandardCharsets.UTF_8));
        }

        private Message(byte[] body) {
            this.body = body;
            this.encoded = Base64Util.encode(sha256(body));
            this.minRefreshMs = optionMinRefreshMs;
            this.invalidateOnIpChange = optionInvalidateOnIpChange;
        }
    }

    private DiagnosticLogger logger;
    private AppConfig config;
    private SafetyNetAttestor attestor;
    private String sessionId = UUID.randomUUID().toString();
    private long optionMinRefreshMs;
    private boolean optionInvalidateOnIpChange;
    private boolean deviceChecked;
    private byte[] measurementConfig;

    RequestBuilder(DiagnosticLogger logger, AppConfig config, SafetyNetAttestor attestor) {
        this.logger = logger;
        this.config = config;
        this.attestor = attestor;
    }

    // the SHA-256 of the parts in turn, or null if it cannot be computed
    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts)
                digest.update(part);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    // the bytes of the values, each ended by a newline, with null taken as empty
    private static byte[] join(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values)
            builder.append((value == null) ? "" : value).append('\n');
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Build a request message
     * @return the message, whose encoding is null if it could not be built
     */
    synchronized Message build(RequestType requestType, String calibrationVector, String deviceId,
                               SdkInfo sdkInfo, RequestParams params) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", requestType.name());
            json.put("cv", calibrationVector);
            json.put("did", deviceId);
            json.put("sdk", new JSONArray(Arrays.asList(sdkInfo.values)));
            json.put("nonce", params.requestProtectionToken);
            json.put("metrics", new JSONObject(params.metrics));
            json.put("reason", params.attestReason);
            json.put("dataHash", params.dataHash);
            json.put("probe", params.probeResult);
            json.put("arc", params.arc);
            json.put("failover", params.failoverMessage);
            json.put("of", new JSONObject().put("minRefreshMs", optionMinRefreshMs)
                    .put("invalidateOnIpChange", optionInvalidateOnIpChange).toString());
            if ((requestType == RequestType.REQUEST_ATTEST) && (params.safetyNetApiKey != null)
                    && (params.requestProtectionToken != null)) {
                attestor.attest(params.safetyNetApiKey, params.requestProtectionToken);
                deviceChecked = (attestor.getStatus() == 0);
                json.put("sn", attestor.getStatus());
                json.put("snm", attestor.getErrorMessage());
            }
            json.put("log", getLogMessage());
        } catch (JSONException e) {
            logger.log(ErrorCode.DLE_REQ_MESSAGE_CREATE_ERROR, e.toString());
            Message failed = new Message(new byte[0]);
            failed.encoded = null;
            return failed;
        }
        return new Message(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // take the option flags, a JSON object of the minimum refresh time and IP change setting
    synchronized void setOptionFlags(String optionFlags) throws JSONException {
        JSONObject flags = new JSONObject(optionFlags);
        optionMinRefreshMs = flags.optLong("minRefreshMs", 0);
        optionInvalidateOnIpChange = flags.optBoolean("invalidateOnIpChange", false);
    }

    String getAppId() {
        return config.getAppId();
    }

    String getSessionId() {
        return sessionId;
    }

    String computeMeasurementHash(String deviceId, SdkInfo sdkInfo, String requestProtectionToken) {
        return Base64Util.encode(sha256(join(deviceId, requestProtectionToken), join(sdkInfo.values)));
    }

    String computeDeviceHash(String deviceId, String requestProtectionToken) {
        return Base64Util.encode(sha256(join(deviceId, requestProtectionToken, "device")));
    }

    // the protected measurement configuration derived from the nonce, or null without one
    byte[] loadMeasurementConfig(String requestProtectionToken) {
        if (requestProtectionToken == null)
            return null;
        return sha256(join("measurement", requestProtectionToken));
    }

    // take a measurement configuration, which must be 32 bytes
    synchronized boolean setMeasurementConfig(byte[] measurementConfig) {
        if ((measurementConfig == null) || (measurementConfig.length != 32))
            return false;
        this.measurementConfig = measurementConfig.clone();
        return true;
    }

    synchronized byte[] getIntegrityProof(String keyId, SdkInfo sdkInfo, byte[] dataHash) {
        return hmac(join(keyId), join(sdkInfo.values), dataHash);
    }

    synchronized byte[] getDeviceProof(String keyId, byte[] dataHash) {
        return hmac(join(keyId, "device"), dataHash);
    }

    // HMAC-SHA256 keyed by the measurement configuration, or null without one
    private byte[] hmac(byte[]... parts) {
        if (measurementConfig == null)
            return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(measurementConfig, "HmacSHA256"));
            for (byte[] part : parts)
                if (part != null)
                    mac.update(part);
            return mac.doFinal();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            logger.log(ErrorCode.DLE_NO_SUCH_ALGO, e.toString());
            return null;
        }
    }

    // the hash of a command list, which must be a JSON array, or null if it is not one
    String hashCmdList(String listString) {
        try {
            new JSONArray(listString);
        } catch (JSONException e) {
            return null;
        }
        return Base64Util.encode(sha256(listString.getBytes(StandardCharsets.UTF_8)));
    }

    // whether the token is a JWT with a JSON payload
    boolean isValidPrimaryToken(String token) {
        try {
            return new Jwt(logger, token).getPayload() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    boolean isValidMsk(String msk) {
        return Base64Util.decode(msk) != null;
    }

    synchronized boolean isDeviceChecked() {
        return deviceChecked;
    }

    // the protection given to a host by the config's host table, or null if it has no entry
    String lookupHost(String host) {
        return config.getHosts().get(host);
    }

    String getLogMessage() {
        return String.join(", ", logger.getEntries());
    }
}
