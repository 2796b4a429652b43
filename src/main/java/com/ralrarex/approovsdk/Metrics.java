/*
 * Counts named events in a map and renders the counts as a JSON object keyed by each name's text
 * key. All three operations are synchronized on the instance, so increments from several threads
 * are not lost and toJson reads a consistent map. After reset the map is empty and toJson yields
 * "{}" until the next increment.
 */
package com.ralrarex.approovsdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Telemetry metrics management and reporting.
 */
class Metrics {
    private DiagnosticLogger logger;
    /**
     * Holds only metrics incremented since construction or the last reset, so a missing entry
     * means zero; iteration follows the order of first increment.
     */
    private Map<MetricName, Integer> counts;

    Metrics(DiagnosticLogger logger) {
        this.logger = logger;
        counts = new LinkedHashMap<>();
    }

    /** Construct a JSON metrics object from the current metrics
     *
     * @return the JSON object as text
     */
    synchronized String toJson() {
        JSONObject json = new JSONObject();

        try {
            for (Map.Entry<MetricName, Integer> entry : counts.entrySet()) {
                // Uses the enum's text key, not the constant name, so FETCH_SYNC_CALLS incremented
                // twice yields {"calls-fetch-sync":2}.
                json.put(entry.getKey().key, entry.getValue());
            }
        } catch (JSONException e) {
            // Any put failure discards the partly built object and returns an empty one, so
            // callers never see a partial set of counts.
            logger.log(ErrorCode.DLE_METRICS_JSON_EXCEPTION);
            return "{}";
        }
        return json.toString();
    }

    /** Increment the named metric
     * @param metricName
     *    the name of the metric
     */
    synchronized void increment(MetricName metricName) {
        Integer count = counts.get(metricName);
        // A first call stores 1, and each later call adds one, so a third call stores 3.
        count = (count == null) ? 1 : count + 1;
        counts.put(metricName, count);
    }

    /** Reset (zero) all the metrics */
    synchronized void reset() {
        counts.clear();
    }

    /** Metrics names */
    enum MetricName {
        FETCH_SYNC_CALLS("calls-fetch-sync"),
        FETCH_ASYNC_CALLS("calls-fetch-async"),
        FETCH_CONFIG_CALLS("calls-fetch-config"),
        GET_PINS_CALLS("calls-get-pins"),
        SET_DATA_HASH_CALLS("calls-set-data-hash"),
        SET_ACTIVITY_CALLS("calls-set-activity"),
        GET_INTEGRITY_PROOF_CALLS("calls-integrity-proof"),
        GET_DEVICE_PROOF_CALLS("calls-device-proof"),
        GET_MESSAGE_SIG_CALLS("calls-message-signature"),
        SET_USER_PROPERTY_CALLS("calls-set-user-property"),

        CONFIG_NETWORK_FETCHES("fetches-config"),
        TOKEN_NETWORK_FETCHES("fetches-token"),

        NET_RULE_CONFIG("net-config"),
        NET_RULE_REFRESH("net-refresh"),
        NET_RULE_CALIBRATE("net-calibrate"),
        NET_RULE_ATTEST("net-attest"),
        NET_RULE_REATTEST("net-reattest"),
        NET_RULE_FAILOVER("net-failover"),
        NET_RULE_REPORT("net-report"),

        BACKSTOP_TIMEOUT("backstop-timeout"),

        ATT_REASON_LAUNCH("att-launch"),
        ATT_REASON_EXPIRED("att-expiry"),
        ATT_REASON_IP_CHANGED("att-ip-change"),
        ATT_REASON_DATA_HASH_CHANGED("att-data-hash-change"),
        ATT_REASON_USER_ERROR_REPORT("att-user-error-report"),
        ATT_REASON_REVIEW_FAIL("att-review-fail"),
        ATT_REASON_MEASUREMENT("att-measurement"),

        RESULT_SUCCESS("result-success"),
        RESULT_NO_NETWORK("result-no-network"),
        RESULT_MITM_DETECTED("result-mitm-detected"),
        RESULT_POOR_NETWORK("result-poor-network"),
        RESULT_NO_APPROOV("result-no-approov"),

        APP_MONITOR_CONFIG_CHANGE("app-monitor-config-change"),
        APP_MONITOR_CONFIG_CHANGE_FAIL("app-monitor-config-fail"),
        APP_MONITOR_ATT_ON("app-monitor-att-on"),
        APP_MONITOR_ATT_OFF("app-monitor-att-off"),
        APP_MONITOR_ATT_FAIL("app-monitor-att-fail");

        /**
         * The text written as the JSON field name; two constants sharing a key would overwrite
         * each other's count in toJson.
         */
        private final String key;

        MetricName(String key) {
            this.key = key;
        }
    }
}
