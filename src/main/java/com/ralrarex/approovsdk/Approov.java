package com.ralrarex.approovsdk;

import android.content.Context;

/**
 * The SDK's public interface: initialize it with the app's config, then fetch a token for each
 * API request's URL.
 */
public class Approov {

    // the outcome of a token fetch
    public enum TokenFetchStatus {
        SUCCESS,
        NO_NETWORK,
        MITM_DETECTED,
        POOR_NETWORK,
        NO_APPROOV_SERVICE,
        BAD_URL,
        UNKNOWN_URL,
        UNPROTECTED_URL,
        NO_NETWORK_PERMISSION,
        MISSING_LIB_DEPENDENCY,
        INTERNAL_ERROR
    }

    // receives the result of an asynchronous token fetch
    public interface TokenFetchCallback {
        void approovCallback(TokenFetchResult result);
    }

    // the result of a token fetch
    public class TokenFetchResult {
        private final TokenFetchStatus status;
        private final String token;
        private final String accountMessageKey;
        private final boolean configDidUpdate;
        private final boolean serviceUpdated;
        private final byte[] measurementConfig;

        TokenFetchResult(TokenFetchStatus status, String token, String accountMessageKey, boolean configDidUpdate,
                         boolean serviceUpdated, byte[] measurementConfig) {
            this.status = status;
            this.token = token;
            this.accountMessageKey = accountMessageKey;
            this.configDidUpdate = configDidUpdate;
            this.serviceUpdated = serviceUpdated;
            this.measurementConfig = measurementConfig;
        }

        public TokenFetchStatus getStatus() {
            return status;
        }

        // the token to send with the request, "" if there is none
        public String getToken() {
            return token;
        }

        // whether this fetch applied a configuration update
        public boolean isConfigChanged() {
            return configDidUpdate;
        }

        // the protected measurement configuration of a measurement fetch, or null
        public byte[] getMeasurementConfig() {
            return measurementConfig;
        }
    }

    private static DiagnosticLogger logger;
    private static Metrics metrics;
    private static HttpTransport transport;
    private static TaskRunner taskRunner;
    private static AppConfig config;
    private static DeviceInfo deviceInfo;
    private static TokenStore tokenStore;
    private static RequestBuilder requestBuilder;
    private static ProofGenerator proofGenerator;

    public Approov() {
    }

    /** Initialize the SDK with the app's config; a later call replaces the config and all state
     * @param context
     *   the app's context
     * @param configString
     *   the config, as JSON
     * @throws IllegalArgumentException if the config is not valid
     */
    public static synchronized void initialize(Context context, String configString) {
        if (logger == null) {
            logger = new DiagnosticLogger();
            metrics = new Metrics(logger);
            transport = new OkHttpTransport(logger);
        }
        DeviceInfo newDeviceInfo = new DeviceInfo(context, logger);
        AppConfig newConfig = new AppConfig(context, logger, transport);
        if (!newConfig.applyConfig(configString, newDeviceInfo.getDeviceId(), false))
            throw new IllegalArgumentException("Approov config is not valid");
        deviceInfo = newDeviceInfo;
        config = newConfig;
        tokenStore = new TokenStore();
        requestBuilder = new RequestBuilder(logger, config, new SafetyNetAttestor(context));
        proofGenerator = new ProofGenerator(logger, deviceInfo, requestBuilder, config);
        if (taskRunner == null)
            taskRunner = new TaskRunner(logger, config, deviceInfo);
        else
            taskRunner.updateDependencies(config, deviceInfo);
    }

    /** Fetch a token for a URL asynchronously; a null URL fetches the config only
     * @param callback
     *   receives the result
     * @param url
     *   the URL of the API request, or null
     */
    public static synchronized void fetchApproovToken(TokenFetchCallback callback, String url) {
        logger.log(ErrorCode.DLE_CALLED_FETCH_ASYNC, url);
        metrics.increment(Metrics.MetricName.FETCH_ASYNC_CALLS);
        taskRunner.enqueue(new TokenFetcher(callback, url, requestBuilder, logger, config, tokenStore, deviceInfo,
                taskRunner, metrics, transport));
    }

    /** Set a hash of app data to be carried in the next token; a change forces an attestation
     * @param data
     *   the data hash
     */
    public static synchronized void setDataHashInToken(String data) {
        logger.log(ErrorCode.DLE_CALLED_SET_DATA_HASH);
        metrics.increment(Metrics.MetricName.SET_DATA_HASH_CALLS);
        if (!data.equals(tokenStore.getDataHash())) {
            tokenStore.setDataHash(data);
            logger.log(ErrorCode.DLE_CUSTOM_DATA_HASH_CHANGE);
        }
    }

    /** Get an integrity proof over a data hash for a measurement configuration
     * @return the proof, or null on error
     */
    public static synchronized byte[] getIntegrityMeasurementProof(byte[] dataHash, byte[] measurementConfig) {
        logger.log(ErrorCode.DLE_CALLED_INTEGRITY_MEASUREMENT_PROOF);
        metrics.increment(Metrics.MetricName.GET_INTEGRITY_PROOF_CALLS);
        return proofGenerator.getIntegrityProof(dataHash, measurementConfig);
    }

    /** Get a device proof over a data hash for a measurement configuration
     * @return the proof, or null on error
     */
    public static synchronized byte[] getDeviceMeasurementProof(byte[] dataHash, byte[] measurementConfig) {
        logger.log(ErrorCode.DLE_CALLED_DEVICE_MEASUREMENT_PROOF);
        metrics.increment(Metrics.MetricName.GET_DEVICE_PROOF_CALLS);
        return proofGenerator.getDeviceProof(dataHash, measurementConfig);
    }
}
