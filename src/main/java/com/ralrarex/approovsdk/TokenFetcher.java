/*
 * Runs one token fetch as a Runnable: run() turns the URL into a hostname, decides whether a
 * network fetch is due, optionally runs fetchToken under the task runner's timeout, then resolves
 * the host's protection value and hands a success or error result to the task runner for delivery
 * to the stored callback. fetchToken drives a loop of network rules (config, refresh, attest,
 * calibrate, reattest, failover, report). In each rule it sends headers and an encoded message
 * through the active rule set, folds any JSON reply into the token store, config, device info and
 * request builder, and picks the next rule from the keys the reply held. The loop stops at a pass
 * or fail rule or on a thread interrupt. The final status is then chosen from interrupt, pass,
 * man-in-the-middle, poor network and no-service outcomes, checked in that order. All state lives
 * in the collaborators passed to the constructor, so updates made during one fetch persist in
 * those objects.
 */
package com.ralrarex.approovsdk;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class that asynchronously attempts to fetch a token from the network.
 */
class TokenFetcher implements Runnable {
    /**
     * Not invoked directly here; run() hands it, together with the result, to taskRunner.deliver.
     */
    private Approov.TokenFetchCallback callback;    // Fetch callback method to invoke on termination
    /**
     * May be null, which run() treats as a request for a configuration-only fetch; otherwise it is
     * parsed for a hostname and scanned for the measurement marker.
     */
    private String url;                             // URL that triggered the fetch
    private RequestBuilder requestBuilder;          // Object to handle the construction of a request to be sent to the attestation server
    private DiagnosticLogger logger;                // Object to manage the DLE buffer
    private AppConfig config;                       // Encapsulation of the app operating configuration data
    private TokenStore tokenStore;                  // Continuously updated data tokens and associated data
    private DeviceInfo deviceInfo;                  // Device info manager object
    private TaskRunner taskRunner;                  // TaskRunner used to offload fetches
    private Metrics metrics;                        // Metrics manager
    /**
     * Touched once per fetchToken call that reaches the end of the rule loop, to reset it; the
     * requests themselves go through the rule set's executeRules.
     */
    private HttpTransport httpClient;               // HTTP client

    /**
     * Used to indicate what to do on a token fetch
     */
    enum FetchMode {
        /**
         * None is the starting value in run(). It remains when the URL has no usable hostname,
         * when the review time has not yet passed, or when the URL is null and the config is no
         * longer Initial; no network fetch is made in those cases.
         */
        None,           // No fetch
        Normal,         // A normal fetch
        Measurement,    // A fetch for measurement purposes
        /**
         * ConfigOnly starts fetchToken at NR_CONFIG and makes run() skip the host protection
         * lookup.
         */
        ConfigOnly      // A fetch for just to get a configuration
    }

    /**
     * Constructor
     */
    TokenFetcher(Approov.TokenFetchCallback callback, String url, RequestBuilder requestBuilder, DiagnosticLogger logger, AppConfig config,
                 TokenStore tokenStore, DeviceInfo deviceInfo, TaskRunner taskRunner, Metrics metrics, HttpTransport httpClient) {
        // Only references are stored. fetchToken is static and reads these fields through the
        // instance passed to it, so every collaborator used on a path must be non-null for that
        // path to run.
        this.callback = callback;
        this.url = url;
        this.requestBuilder = requestBuilder;
        this.logger = logger;
        this.config = config;
        this.tokenStore = tokenStore;
        this.deviceInfo = deviceInfo;
        this.taskRunner = taskRunner;
        this.metrics = metrics;
        this.httpClient = httpClient;
    }

    /**
     * Gets the callback to invoke when the fetch completes
     * @return callback
     */
    Approov.TokenFetchCallback getCallback() {
        // Returns the same reference given to the constructor, which run() also passes to the task
        // runner for delivery.
        return callback;
    }

    /**
     * Determines whether a network fetch is needed for the URL, performs it if so and
     * delivers the result to the callback.
     */
    @Override
    public void run() {
        // Parse the url string
        FetchMode fetchMode = FetchMode.None;
        // Starts as SUCCESS, so a call that makes no fetch and finds no URL problem still produces
        // a success result. It is only overwritten by a bad URL, by the fetch outcome or by the
        // host protection lookup.
        Approov.TokenFetchStatus tokenFetchStatus = Approov.TokenFetchStatus.SUCCESS;
        // Only set from a fetch result; it stays null unless a measurement fetch loaded the
        // protected configuration and then passed.
        byte[] protectedMeasurementConfig = null;
        // Stays null for a null URL, which keeps the later host protection lookup from running.
        String hostname = null;
        if (url == null) {
            // With no URL a configuration only fetch is requested while the configuration is still the initial one
            if (config.getConfigState() == AppConfig.ConfigState.Initial) {
                // ConfigOnly is chosen only while the config is Initial. Once the config has
                // changed, a null URL makes no fetch and gets a success result with an empty
                // protection value.
                fetchMode = FetchMode.ConfigOnly;
                logger.log(ErrorCode.DLE_CONFIG_NETWORK_FETCH);
                metrics.increment(Metrics.MetricName.CONFIG_NETWORK_FETCHES);
            }
        } else {
            try {
                // java.net.URI throws URISyntaxException for malformed strings, such as ones
                // containing spaces; that is caught below and ends as BAD_URL.
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                hostname = uri.getHost();
                if (hostname != null) {
                    // A URL with a real host is only accepted over https. Any other scheme clears
                    // the hostname and ends as BAD_URL below, as does no scheme ("//host/path").
                    if (!"https".equals(scheme)) {
                        hostname = null;
                        logger.log(ErrorCode.DLE_BAD_URL_SCHEME);
                    }
                } else {
                    // The URI has no host: extract the part that looks like a hostname from the scheme, or the path if there is no scheme
                    String hostPart = scheme;
                    // Without "//", java.net.URI reads "host:port" as a scheme. So
                    // "example.com:443/x" parses with scheme "example.com" and no host, giving
                    // hostname "example.com". With no scheme, "example.com/path" has that whole
                    // text as its path and is cut at the first '/' to "example.com". Each cut
                    // keeps the text before the first ':', '/', '?' or '#'. An empty result is
                    // still non-null, so it is not reported as BAD_URL.
                    if (hostPart == null)
                        hostPart = uri.getPath();
                    int idx = hostPart.indexOf(':');
                    if (idx >= 0)
                        hostPart = hostPart.substring(0, idx);
                    idx = hostPart.indexOf('/');
                    if (idx >= 0)
                        hostPart = hostPart.substring(0, idx);
                    idx = hostPart.indexOf('?');
                    if (idx >= 0)
                        hostPart = hostPart.substring(0, idx);
                    idx = hostPart.indexOf('#');
                    if (idx >= 0)
                        hostPart = hostPart.substring(0, idx);
                    hostname = hostPart;
                }
            } catch (URISyntaxException ex) {
                // A syntax failure clears any hostname, so the check below reports BAD_URL with
                // the original string.
                hostname = null;
                logger.log(ErrorCode.DLE_URI_SYNTAX_EXCEPTION);
            }

            // A URL without a usable hostname results in no fetch being made
            if (hostname == null) {
                // BAD_URL leaves fetchMode at None, so neither a network fetch nor the protection
                // lookup follows, and an error result is delivered.
                tokenFetchStatus = Approov.TokenFetchStatus.BAD_URL;
                logger.log(ErrorCode.DLE_BAD_URL, url);
            } else {
                // Check for a measurement fetch
                boolean measurement = false;
                if (url.contains("?measurement")) {
                    tokenStore.setAttestTrigger(AttestTrigger.MEASUREMENT);
                    logger.log(ErrorCode.DLE_MEASUREMENT);
                    measurement = true;
                }

                // Check for a likely IP address change
                if (deviceInfo.hasIpChanged()) {
                    tokenStore.setAttestTrigger(AttestTrigger.IP_CHANGE);
                    logger.log(ErrorCode.DLE_IP_CHANGED);
                }

                // Flag a review failure if still within the review time with no failover state and no device check
                boolean tokenValid = (!tokenStore.getFailoverTokens().isEmpty()) || (tokenStore.getDefaultProtection() != null);
                // tokenValid means stored state can answer for the host: a non-empty failover map
                // or a default protection value. Within the review window (now <= reviewTime),
                // without such state and without a device check, the review-fail trigger is set,
                // yet this call still makes no fetch.
                long milliTime = System.currentTimeMillis();
                if ((milliTime <= tokenStore.getReviewTime()) && !tokenValid && !requestBuilder.isDeviceChecked()) {
                    tokenStore.setAttestTrigger(AttestTrigger.REVIEW_FAIL);
                    logger.log(ErrorCode.DLE_ATTEST_REVIEW_FAILED);
                }

                // A network fetch is only made once the review time has passed
                if (milliTime > tokenStore.getReviewTime()) {
                    // Reusing the same milliTime as the review check keeps the two branches
                    // exclusive. With reviewTime 5000, a time of 5000 can flag a review failure
                    // but does not fetch, and a time of 5001 fetches.
                    fetchMode = FetchMode.Normal;
                    if (measurement)
                        fetchMode = FetchMode.Measurement;
                    logger.log(ErrorCode.DLE_NETWORK_TOKEN_FETCH);

                    // Update attestation metrics
                    metrics.increment(Metrics.MetricName.TOKEN_NETWORK_FETCHES);
                    // Counts one metric for the reason the token store reports at this point; any
                    // reason without a case here falls to default and is not counted.
                    switch (tokenStore.getAttestReason()) {
                        case LAUNCH:
                            metrics.increment(Metrics.MetricName.ATT_REASON_LAUNCH);
                            break;

                        case EXPIRED:
                            metrics.increment(Metrics.MetricName.ATT_REASON_EXPIRED);
                            break;

                        case IP_CHANGE:
                            metrics.increment(Metrics.MetricName.ATT_REASON_IP_CHANGED);
                            break;

                        case DATA_HASH_CHANGE:
                            metrics.increment(Metrics.MetricName.ATT_REASON_DATA_HASH_CHANGED);
                            break;

                        case USER_ERROR_REPORT:
                            metrics.increment(Metrics.MetricName.ATT_REASON_USER_ERROR_REPORT);
                            break;

                        case REVIEW_FAIL:
                            metrics.increment(Metrics.MetricName.ATT_REASON_REVIEW_FAIL);
                            break;

                        case MEASUREMENT:
                            metrics.increment(Metrics.MetricName.ATT_REASON_MEASUREMENT);
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Determine the result of an attestation fetch.
        // The result may require the doing of a fetch to determine the outcome
        if (fetchMode != FetchMode.None) {
            // resetAttestation runs once per network fetch, before fetchToken starts, and never
            // when fetchMode is None.
            tokenStore.resetAttestation();

            // Final copies are needed because the anonymous Callable can only capture effectively
            // final locals, and fetchMode and hostname are both reassigned above.
            final FetchMode fetchModeFinal = fetchMode;
            final String hostnameFinal = hostname;
            // The configured timeout is passed in milliseconds. fetchToken checks the thread's
            // interrupt flag before each rule and before choosing its result, so an interrupt
            // reaching its thread ends the fetch as POOR_NETWORK.
            FetchResult fetchResult = taskRunner.fetchWithTimeout(config.getFetchTimeoutMs(), new Callable<FetchResult>() {
                @Override
                public FetchResult call() {
                    return fetchToken(TokenFetcher.this, fetchModeFinal, hostnameFinal);
                }
            });
            // The fetch status replaces the SUCCESS default, so any failed fetch skips the host
            // protection lookup below.
            tokenFetchStatus = fetchResult.getStatus();
            protectedMeasurementConfig = fetchResult.getMeasurementConfig();
        }

        // Determine the host protection result if appropriate
        String hostProtection = "";
        // The lookup runs only for a real hostname, outside config-only mode, and when nothing has
        // failed so far; otherwise hostProtection stays empty.
        if ((hostname != null) && (fetchMode != FetchMode.ConfigOnly)
                && (tokenFetchStatus == Approov.TokenFetchStatus.SUCCESS)) {
            // Check for a failover special case for the host first
            Map<String, String> failoverTokens = tokenStore.getFailoverTokens();
            // The resolution order is: the per-host failover token, the default protection, the
            // network configuration entry for the host, the network configuration wildcard "*",
            // then the failover wildcard. The first non-null value wins, and an empty string from
            // any of them means the host is unprotected.
            hostProtection = failoverTokens.get(hostname);

            // Otherwise use the default host protection state
            if (hostProtection == null)
                hostProtection = tokenStore.getDefaultProtection();

            // Check if the url host is covered by the network configuration.
            if (hostProtection == null) {
                hostProtection = requestBuilder.lookupHost(hostname);
            }
            if (hostProtection == null) {
                // Check for a default setting if the host is not covered by the network configuration
                hostProtection = requestBuilder.lookupHost("*");
                if (hostProtection == null)
                    hostProtection = failoverTokens.get("*");
            }

            // If we still have a null then host protection is unknown
            if (hostProtection != null) {
                // Log host protection
                if (hostProtection.equals("")) {
                    // UNPROTECTED_URL turns the outcome into an error result below, even though
                    // the fetch itself may have succeeded.
                    tokenFetchStatus = Approov.TokenFetchStatus.UNPROTECTED_URL;
                    // Protection logging is skipped when no network fetch ran, so calls within the
                    // review window add no entry per URL; unknown hosts are logged in both cases.
                    if (fetchMode != FetchMode.None)
                        logger.log(ErrorCode.DLE_UNPROTECTED_URL, hostname);
                } else {
                    if (fetchMode != FetchMode.None)
                        logger.log(ErrorCode.DLE_PROTECTED_URL, hostname);
                }
            } else {
                // UNKNOWN_URL is reported when no source covers the host. The empty string set
                // next is not used afterwards, because the status is no longer SUCCESS and the
                // error result carries no protection value.
                tokenFetchStatus = Approov.TokenFetchStatus.UNKNOWN_URL;
                logger.log(ErrorCode.DLE_UNKNOWN_URL, hostname);
                hostProtection = "";
            }
        }

        // Get the common token if there is one
        String commonToken = tokenStore.getCommonToken();
        // A missing common token is passed as an empty string, so successResult never receives
        // null for it from here.
        if (commonToken == null)
            commonToken = "";

        // Form the full token fetch result based on whether a token is returned or not
        boolean configUpdated = (config.getConfigState() == AppConfig.ConfigState.Updated);
        // The config state is read after any fetch has finished, so it reflects changes made while
        // fetchToken ran, such as a config applied from a "cj" reply.
        Approov.TokenFetchResult result;
        if (tokenFetchStatus == Approov.TokenFetchStatus.SUCCESS) {
            // Only a SUCCESS status carries the protection value, common token and measurement
            // config; error results carry just the status and the two config flags.
            result = taskRunner.successResult(hostProtection, commonToken, configUpdated, config.isFailoverEnabled(), protectedMeasurementConfig);
        } else {
            result = taskRunner.errorResult(tokenFetchStatus, configUpdated, config.isFailoverEnabled());
        }

        // Pass the result to the taskrunner for onward delivery to the callback
        taskRunner.deliver(result, callback);
    }

    /**
     * Attempt to fetch the Approov token from the cloud, processing any rules that determine what occurs.
     * @param thisFetch The fetcher whose state is used
     * @param fetchMode Indicates what type of attestation to perform
     * @param hostname Original url hostname
     * @return FetchResult with outcome and optional protected measurement configuration
     */
    static FetchResult fetchToken(TokenFetcher thisFetch, FetchMode fetchMode, String hostname) {
        // Check if the network is available: return the failure result immediately if not
        try {
            // isNetworkAvailable may throw SecurityException, which is caught below as a missing
            // permission. Both early returns skip the rule loop and the HTTP transport reset.
            if (!thisFetch.deviceInfo.isNetworkAvailable()) {
                thisFetch.logger.log(ErrorCode.DLE_RESULT_NO_NETWORK);
                thisFetch.metrics.increment(Metrics.MetricName.RESULT_NO_NETWORK);
                return new FetchResult(Approov.TokenFetchStatus.NO_NETWORK, null);
            }
        } catch (SecurityException e) {
            thisFetch.logger.log(ErrorCode.DLE_NO_NETWORK_PERMISSION, e.toString());
            return new FetchResult(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
        }

        // Wait if the minimum period for token refresh has not been reached
        long deltaTime = System.currentTimeMillis() - thisFetch.tokenStore.getLastFetchTime();
        long minTokenRefreshMillis = thisFetch.tokenStore.getMinTokenRefreshMillis();
        // Worked case: the last fetch was 1,200 ms ago and the minimum is 5,000 ms, so the thread
        // sleeps 3,800 ms. Once 5,000 ms or more have passed, no sleep occurs.
        if (deltaTime < minTokenRefreshMillis) {
            deltaTime = minTokenRefreshMillis - deltaTime;
            thisFetch.logger.log(ErrorCode.DLE_TOKEN_REFRESH_SLEEP, deltaTime + "ms");
            try {
                Thread.sleep(deltaTime);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes the rule loop below exit before its first
                // rule, so the fetch then returns POOR_NETWORK.
                Thread.currentThread().interrupt();
                thisFetch.logger.log(ErrorCode.DLE_REFRESH_SLEEP_INTERRUPTED, e.toString());
            }
        }

        // Process any active rules
        NetworkRules.NetworkRuleType networkRuleType;
        // One instance is shared by every executeRules call in the loop; its poor-network flag is
        // only read after the loop, to pick a failure status.
        NetworkStatus networkStatus = new NetworkStatus();
        long milliTime;

        // If in config only mode, start just by fetching the config
        if (fetchMode == FetchMode.ConfigOnly) {
            networkRuleType = NetworkRules.NetworkRuleType.NR_CONFIG;
        } else {
            milliTime = System.currentTimeMillis();
            // Attestation starts directly only while the refresh time has not been reached and a
            // command list hash is held. A fetch with no hash always begins with NR_REFRESH.
            if ((milliTime >= thisFetch.tokenStore.getRefreshTime()) || (thisFetch.tokenStore.getCommandListHash() == null)) {
                networkRuleType = NetworkRules.NetworkRuleType.NR_REFRESH;
            } else {
                networkRuleType = NetworkRules.NetworkRuleType.NR_ATTEST;
            }
        }

        // Process any active network rules
        boolean mitmDetected = false;
        // Carried between rules: it is empty after a JSON reply without "cv", the received vector
        // when "cv" was present, and null after a reply that failed to process. Each request build
        // receives the current value.
        String calibrationVector = null;
        // Survives across rules and is only returned when the loop ends at NR_PASS; any later
        // measurement failure sets it back to null.
        byte[] protectedMeasurementConfig = null;
        // The next-rule table only moves forward, so the longest chain is REFRESH, ATTEST,
        // CALIBRATE, REATTEST, FAILOVER, REPORT and then NR_FAIL. That bounds the loop at six
        // passes.
        while ((networkRuleType != NetworkRules.NetworkRuleType.NR_FAIL) && (networkRuleType != NetworkRules.NetworkRuleType.NR_PASS)
                && (!Thread.currentThread().isInterrupted())) {
            boolean isAttestation = (networkRuleType == NetworkRules.NetworkRuleType.NR_ATTEST) || (networkRuleType == NetworkRules.NetworkRuleType.NR_REATTEST);
            // Stays null unless a reply is parsed and fully processed; the next-rule switch treats
            // null as "no usable reply".
            JSONObject jsonResponse = null;
            // Set only when a failover rule receives an HTML body, which lets the failover step
            // pass without JSON failover tokens.
            boolean failoverReceived = false;

            // Skip an attestation rule if there are no pins
            if ((isAttestation) && (thisFetch.config.hasNoPins())) {
                // A skipped attestation leaves jsonResponse null, so NR_ATTEST and NR_REATTEST
                // both move on to NR_FAILOVER.
                thisFetch.logger.log(ErrorCode.DLE_SKIP_ATTEST_NO_PINS);
            } else {
                // Create the message payload to send to the attestation server
                RequestBuilder.Message msg;
                if (networkRuleType == NetworkRules.NetworkRuleType.NR_FAILOVER) {
                    // A failover message is built from its type string alone and carries none of
                    // the device, SDK or request parameters gathered below.
                    msg = thisFetch.requestBuilder.new Message("failover");
                } else {
                    // Config, refresh and report rules fall through to a basic request; only
                    // calibrate, attest and reattest change the type.
                    RequestBuilder.RequestType requestType = RequestBuilder.RequestType.REQUEST_BASIC;
                    if (networkRuleType == NetworkRules.NetworkRuleType.NR_CALIBRATE)
                        requestType = RequestBuilder.RequestType.REQUEST_CALIBRATION;
                    else if ((networkRuleType == NetworkRules.NetworkRuleType.NR_ATTEST) || (networkRuleType == NetworkRules.NetworkRuleType.NR_REATTEST))
                        requestType = RequestBuilder.RequestType.REQUEST_ATTEST;

                    // Gather the data required for computing a request message
                    String deviceId = thisFetch.deviceInfo.getDeviceId();
                    RequestBuilder.SdkInfo sdkInfo = thisFetch.buildSdkInfo();
                    // These token store values are read again on each pass, after any reply
                    // processing from the previous pass. Values written below, such as the arc,
                    // probe result and "sk" value, therefore feed the next request built.
                    RequestBuilder.RequestParams requestParams = thisFetch.requestBuilder.new RequestParams(thisFetch.tokenStore.getRequestProtectionToken(),
                            thisFetch.metrics.toJson(), thisFetch.tokenStore.getAttestReason().getCode(), thisFetch.tokenStore.getDataHash(),
                            thisFetch.tokenStore.getSafetyNetApiKey(), thisFetch.tokenStore.getProbeResult(),
                            thisFetch.tokenStore.getArc(), thisFetch.tokenStore.getFailoverMessage());

                    // Construct the message
                    msg = thisFetch.requestBuilder.build(requestType, calibrationVector, deviceId, sdkInfo, requestParams);
                }
                // No request is sent when encoding fails; jsonResponse stays null, and the
                // next-rule switch proceeds as it would for a missing reply.
                if (msg.encoded == null) {
                    thisFetch.logger.log(ErrorCode.DLE_REQ_MESSAGE_CREATE_ERROR);
                } else {
                    // Apply the minimum refresh time and IP change setting from an attestation message
                    if (networkRuleType == NetworkRules.NetworkRuleType.NR_ATTEST) {
                        // Only NR_ATTEST applies these settings. NR_REATTEST builds the same
                        // request type but leaves the stored minimum refresh and the IP change
                        // setting as they were.
                        thisFetch.tokenStore.setMinTokenRefreshMillis(msg.minRefreshMs);
                        thisFetch.logger.log(ErrorCode.DLE_SET_MIN_TOKEN_REFRESH, msg.minRefreshMs + "ms");
                        thisFetch.deviceInfo.setInvalidateOnIpChange(msg.invalidateOnIpChange);
                        if (msg.invalidateOnIpChange)
                            thisFetch.logger.log(ErrorCode.DLE_INVALIDATE_ON_IP_CHANGE);
                    }

                    // Form all the headers to send
                    // A LinkedHashMap returns the headers in the order they are added here when
                    // iterated.
                    HashMap<String, String> headers = new LinkedHashMap<>();
                    headers.put("Aid", thisFetch.requestBuilder.getAppId());
                    headers.put("Acd", thisFetch.config.getConfigDigest());
                    headers.put("Sid", "" + thisFetch.requestBuilder.getSessionId());
                    headers.put("Did", thisFetch.deviceInfo.getDeviceId());
                    headers.put("Kid", thisFetch.config.getKeyId());
                    headers.put("Apn", thisFetch.deviceInfo.getAppPackageName());
                    // Clh is only sent once a command list hash is held, the same condition that
                    // lets a refresh move on to attestation.
                    String value = thisFetch.tokenStore.getCommandListHash();
                    if (value != null)
                        headers.put("Clh", value);
                    headers.put("Cjv", thisFetch.config.getConfigVersion());
                    headers.put("Ahm", msg.encoded);
                    headers.put("Device", "Android " + Build.VERSION.RELEASE + ", " + Build.MODEL + ", " + Build.BRAND + ", "
                            + Build.DEVICE + ", " + Locale.getDefault().getLanguage());
                    // Cdh accompanies only failover requests, and only when a data hash is stored.
                    if ((networkRuleType == NetworkRules.NetworkRuleType.NR_FAILOVER) && (thisFetch.tokenStore.getDataHash() != null))
                        headers.put("Cdh", thisFetch.tokenStore.getDataHash());

                    // Send the destination if required
                    value = thisFetch.deviceInfo.getDestination();
                    // Dst is always present; the literal "unset" is sent when no destination is
                    // stored.
                    if (value == null)
                        value = "unset";
                    headers.put("Dst", value);

                    // Handle an app version
                    int versionCode = thisFetch.deviceInfo.getVersionCode();
                    // Lid and Nrt are both omitted when the version code is 0, so the rule key is
                    // only sent alongside a non-zero version code.
                    if (versionCode != 0) {
                        headers.put("Lid", String.valueOf(versionCode));
                        headers.put("Nrt", networkRuleType.getKey());
                    }

                    // For a measurement fetch, add the integrity measurement data
                    if ((fetchMode == FetchMode.Measurement) && ((isAttestation)
                            || (networkRuleType == NetworkRules.NetworkRuleType.NR_FAILOVER))) {
                        // No request protection token is used for the failover rule
                        String requestProtectionToken = null;
                        // Measurement headers are added only on attest, reattest and failover
                        // rules of a Measurement fetch. For failover, the same null token is
                        // passed to computeMeasurementHash, computeDeviceHash and
                        // loadMeasurementConfig.
                        if (networkRuleType != NetworkRules.NetworkRuleType.NR_FAILOVER)
                            requestProtectionToken = thisFetch.tokenStore.getRequestProtectionToken();

                        // Compute the integrity measurement hash and attach it to the headers
                        String deviceId = thisFetch.deviceInfo.getDeviceId();
                        RequestBuilder.SdkInfo sdkInfo = thisFetch.buildSdkInfo();
                        String hash = thisFetch.requestBuilder.computeMeasurementHash(deviceId, sdkInfo, requestProtectionToken);
                        // If either hash fails, none of Mrd, Imh or Dmh is sent, and any config
                        // loaded on an earlier rule is dropped, so a later pass would return no
                        // measurement config.
                        if (hash == null) {
                            thisFetch.logger.log(ErrorCode.DLE_INTEGRITY_MEASUREMENT_FAIL);
                            protectedMeasurementConfig = null;
                        } else {
                            String deviceMeasurement = thisFetch.requestBuilder.computeDeviceHash(deviceId, requestProtectionToken);
                            if (deviceMeasurement == null) {
                                thisFetch.logger.log(ErrorCode.DLE_DEVICE_MEASUREMENT_FAIL);
                                protectedMeasurementConfig = null;
                            } else {
                                // Add the measurement data to the headers
                                headers.put("Mrd", hostname);
                                headers.put("Imh", hash);
                                headers.put("Dmh", deviceMeasurement);

                                // Load the protected measurement configuration if used
                                protectedMeasurementConfig = thisFetch.requestBuilder.loadMeasurementConfig(requestProtectionToken);
                                // A failed load is only logged; the headers are still sent, and
                                // the fetch can still pass with no measurement config.
                                if (protectedMeasurementConfig == null)
                                    thisFetch.logger.log(ErrorCode.DLE_MEASUREMENT_CONFIG_FAIL);
                            }
                        }
                    }

                    // Select the rule set to use, with a separate one for the report rule
                    NetworkRules rules = thisFetch.config.getRules(false);
                    // NR_REPORT uses getRules(true); every other rule, failover included, uses
                    // getRules(false).
                    if (networkRuleType == NetworkRules.NetworkRuleType.NR_REPORT)
                        rules = thisFetch.config.getRules(true);

                    // Process the request against the active network rule set
                    HttpTransport.HttpResponse response = null;
                    try {
                        // executeRules receives the pinned hosts, the attestation flag, the
                        // message body, the headers and the shared network status. A null response
                        // is treated as no reply and leaves jsonResponse null.
                        response = rules.executeRules(networkRuleType, thisFetch.config.getPinnedHosts(), isAttestation, msg.body, headers, networkStatus);
                    } catch (SecurityException e) {
                        thisFetch.logger.log(ErrorCode.DLE_NO_NETWORK_PERMISSION, e.toString());
                        // A SecurityException or NoClassDefFoundError ends the whole fetch at
                        // once, returning before the HTTP transport reset after the loop.
                        return new FetchResult(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
                    } catch (NoClassDefFoundError e) {
                        thisFetch.logger.log(ErrorCode.DLE_MISSING_LIB_DEPENDENCY, e.toString());
                        return new FetchResult(Approov.TokenFetchStatus.MISSING_LIB_DEPENDENCY, null);
                    }
                    if (response != null) {
                        // A returned result with a MITM flag set is not processed further
                        if (response.mitmDetected) {
                            // The flag stays set for the rest of the loop, and later rules still
                            // run. MITM_DETECTED is only reported if the loop does not reach
                            // NR_PASS and the thread was not interrupted.
                            mitmDetected = true;
                        } else {
                            boolean isParsed = true;
                            // An HTML body is kept unparsed only for failover rules; for any other
                            // rule it is parsed as JSON like any other body.
                            if ((response.isHtml) && (networkRuleType == NetworkRules.NetworkRuleType.NR_FAILOVER) && (response.body != null)) {
                                // An HTML response to a failover rule is kept as a unified failover message
                                isParsed = false;
                                milliTime = System.currentTimeMillis();
                                // The receive time is stored with the body. failoverReceived then
                                // lets NR_FAILOVER move to NR_PASS even though jsonResponse stays
                                // null.
                                thisFetch.tokenStore.setUnifiedFailover(milliTime, response.body);
                                failoverReceived = true;
                                thisFetch.logger.log(ErrorCode.DLE_UNIFIED_FAILOVER_RECEIVED);
                            }
                            if (isParsed) {
                                // Reset attestation metrics if this was an attestation
                                if (isAttestation)
                                    thisFetch.metrics.reset();

                                // Parse the returned data, ignoring it if it is not JSON
                                try {
                                    // Attestation metrics are reset just above as soon as a reply
                                    // arrives, even if the body then fails to parse. The org.json
                                    // constructor throws JSONException for text that is not a JSON
                                    // object, which leaves jsonResponse null.
                                    jsonResponse = new JSONObject(response.body);
                                } catch (JSONException e) {
                                    jsonResponse = null;
                                    thisFetch.logger.log(ErrorCode.DLE_RESPONSE_NOT_JSON, e.toString());
                                }
                                if (jsonResponse != null) {
                                    // Parse the json object for data of interest. Any error abandons the rest of the
                                    // response, which is then ignored along with any calibration vector
                                    thisFetch.config.onResponseReceived();
                                    // Keys are handled in a fixed order. A break on a malformed
                                    // value skips the remaining keys but keeps the effects of
                                    // those already applied; for example, a config applied from
                                    // "cj" stays even if "cl" then fails.
                                    boolean responseProcessed = false;
                                    processResponse: {
                                        // A config that applyConfig rejects only loses the
                                        // accepted log line; processing still continues to the
                                        // next key.
                                        if (jsonResponse.has("cj")) {
                                            try {
                                                String configJson = jsonResponse.getString("cj");
                                                if (configJson != null) {
                                                    thisFetch.logger.log(ErrorCode.DLE_NEW_CONFIG_RECEIVED, configJson.length() + " bytes");
                                                    String deviceId = thisFetch.deviceInfo.getDeviceId();
                                                    if (thisFetch.config.applyConfig(configJson, deviceId, true))
                                                        thisFetch.logger.log(ErrorCode.DLE_CONFIG_UPDATE_ACCEPTED, thisFetch.config.getConfigDigest());
                                                }
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_CONFIG_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        }
                                        if (jsonResponse.has("cl")) {
                                            try {
                                                String listString = jsonResponse.getString("cl");
                                                if (listString != null) {
                                                    thisFetch.logger.log(ErrorCode.DLE_NEW_CMDLIST_RECEIVED);
                                                    // An unusable list yields a null hash. The existing
                                                    // hash is kept, and processing continues with the
                                                    // other keys.
                                                    String commandListHash = thisFetch.requestBuilder.hashCmdList(listString);
                                                    if (commandListHash == null) {
                                                        thisFetch.logger.log(ErrorCode.DLE_CMDLIST_INVALID);
                                                    } else {
                                                        thisFetch.tokenStore.setCommandListHash(commandListHash);
                                                        thisFetch.logger.log(ErrorCode.DLE_NEW_CMDLIST_HASHED, commandListHash);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_CMDLIST_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        }
                                        if (jsonResponse.has("of")) {
                                            try {
                                                String optionFlags = jsonResponse.getString("of");
                                                if (optionFlags != null) {
                                                    thisFetch.logger.log(ErrorCode.DLE_NEW_OPTION_FLAGS_RECEIVED, optionFlags);
                                                    thisFetch.requestBuilder.setOptionFlags(optionFlags);
                                                }
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_OPTION_FLAGS_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        }
                                        // Stored in the token store, from which RequestParams
                                        // reads it on each later request build.
                                        if (jsonResponse.has("sk")) {
                                            try {
                                                String safetyNetApiKey = jsonResponse.getString("sk");
                                                if (safetyNetApiKey != null) {
                                                    thisFetch.logger.log(ErrorCode.DLE_SAFETYNET_API_KEY_RECEIVED);
                                                    thisFetch.tokenStore.setSafetyNetApiKey(safetyNetApiKey);
                                                }
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_SAFETYNET_API_KEY_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        }
                                        // Stored on the device info object; each later request in
                                        // this loop reads its Dst header from getDestination.
                                        if (jsonResponse.has("dst")) {
                                            try {
                                                String destination = jsonResponse.getString("dst");
                                                if (destination != null) {
                                                    thisFetch.logger.log(ErrorCode.DLE_DST_RECEIVED);
                                                    thisFetch.deviceInfo.setDestination(destination);
                                                }
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_DST_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        }
                                        if (jsonResponse.has("pu")) {
                                            URL probeUrl = null;
                                            boolean connectAttempt = false;
                                            try {
                                                String url = jsonResponse.getString("pu");
                                                if (url.charAt(0) == '?') {
                                                    connectAttempt = true;
                                                    url = url.substring(1);
                                                }
                                                probeUrl = new URL(url);
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_PROBE_URL_EXCEPTION, e.toString());
                                                break processResponse;
                                            } catch (MalformedURLException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_PROBE_URL_MALFORMED, e.toString());
                                            }
                                            if (probeUrl != null) {
                                                thisFetch.logger.log(ErrorCode.DLE_PROBE_URL_RECEIVED, probeUrl.toString());
                                                if (connectAttempt)
                                                    thisFetch.logger.log(ErrorCode.DLE_PROBE_CONNECT_ONLY);
                                                String probeResult = null;
                                                // The dummy pin makes any TLS connection fail so that the real certificate hashes are reported
                                                OkHttpClient reportClient = new OkHttpClient.Builder()
                                                        .connectTimeout(2000L, TimeUnit.MILLISECONDS)
                                                        .readTimeout(2000L, TimeUnit.MILLISECONDS)
                                                        .writeTimeout(2000L, TimeUnit.MILLISECONDS)
                                                        .callTimeout(2000L, TimeUnit.MILLISECONDS)
                                                        .certificatePinner(new CertificatePinner.Builder()
                                                                .add(probeUrl.getHost(), "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
                                                                .build())
                                                        .build();
                                                // The probe uses its own client, not the transport
                                                // the rules use, and its 2,000 ms call timeout
                                                // bounds the whole probe call.
                                                Request probeRequest = new Request.Builder().url(probeUrl).build();
                                                String eol = System.getProperty("line.separator");
                                                // The report starts with a line naming the URL, and
                                                // each outcome appends to it. HTTP 200 instead
                                                // replaces it with just "CONNECT", and a
                                                // connect-only probe with any other outcome clears
                                                // it to null.
                                                probeResult = "probe result for " + probeUrl.toString() + ":" + eol;
                                                try {
                                                    Response resp = reportClient.newCall(probeRequest).execute();
                                                    if (resp == null) {
                                                        probeResult += "NoResponse" + eol;
                                                    } else if (resp.code() == 200) {
                                                        probeResult = "CONNECT";
                                                    } else if (connectAttempt) {
                                                        probeResult = null;
                                                    } else {
                                                        probeResult += "HttpResponseCode: " + resp.code() + eol;
                                                    }
                                                } catch (SSLPeerUnverifiedException e) {
                                                    if (connectAttempt) {
                                                        probeResult = null;
                                                    } else {
                                                        // Collect the certificate hashes reported in the exception, other than the dummy pin
                                                        String[] lines = e.toString().split(eol);
                                                        // Lines of the exception text that start with four
                                                        // spaces and "sha256/" are kept, except the
                                                        // configured pin. substring(11) drops those eleven
                                                        // leading characters, so "    sha256/Xyz=" appends "
                                                        // Xyz=" and a line end.
                                                        for (int i = 0 ; i < lines.length ; ++i)
                                                            if ((lines[i].startsWith("    sha256/")) && (!lines[i].startsWith("    sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")))
                                                                probeResult += " " + lines[i].substring(11) + eol;
                                                    }
                                                } catch (IOException e) {
                                                    if (connectAttempt) {
                                                        probeResult = null;
                                                    } else {
                                                        probeResult += "IOException: " + e.toString() + eol;
                                                    }
                                                }
                                                // The result, null included, replaces the stored
                                                // probe result, which the next request build reads
                                                // back through RequestParams.
                                                thisFetch.tokenStore.setProbeResult(probeResult);
                                                if (probeResult == null)
                                                    thisFetch.logger.log(ErrorCode.DLE_PROBE_RESULT_EMPTY);
                                            }
                                        }
                                        if (jsonResponse.has("fv")) {
                                            // Only whole numbers are accepted: "12" sets version
                                            // 12, "1.2" breaks processing of the remaining keys,
                                            // and "0" is ignored.
                                            String forceVersionString = null;
                                            try {
                                                forceVersionString = jsonResponse.getString("fv");
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_FORCED_VERSION_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                            if (forceVersionString != null) {
                                                int version;
                                                try {
                                                    version = Integer.parseInt(forceVersionString);
                                                } catch (NumberFormatException e) {
                                                    thisFetch.logger.log(ErrorCode.DLE_FORCED_VERSION_NAN, e.toString());
                                                    break processResponse;
                                                }
                                                if (version != 0) {
                                                    thisFetch.logger.log(ErrorCode.DLE_FORCED_VERSION, forceVersionString);
                                                    thisFetch.config.setForcedVersion(version);
                                                }
                                            }
                                        }
                                        // Both "nt" and "nl" are needed, and "nl" is in whole
                                        // seconds: "300" stores the nonce with a 300,000 ms
                                        // lifetime from now, while "0" skips storing it. Rule
                                        // selection below only checks that "nt" is present, not
                                        // that a nonce was stored.
                                        if ((jsonResponse.has("nt")) && (jsonResponse.has("nl"))) {
                                            String nonceString;
                                            String lifeString;
                                            try {
                                                nonceString = jsonResponse.getString("nt");
                                                lifeString = jsonResponse.getString("nl");
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_NONCE_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                            if ((nonceString != null) && (lifeString != null)) {
                                                int lifetimeSecs;
                                                try {
                                                    lifetimeSecs = Integer.parseInt(lifeString);
                                                } catch (NumberFormatException e) {
                                                    thisFetch.logger.log(ErrorCode.DLE_NONCE_LIFETIME_NAN, e.toString());
                                                    break processResponse;
                                                }
                                                if (lifetimeSecs != 0) {
                                                    milliTime = System.currentTimeMillis();
                                                    thisFetch.tokenStore.setNonce(milliTime, lifetimeSecs * 1000, nonceString);
                                                    thisFetch.logger.log(ErrorCode.DLE_NONCE_RECEIVED, lifetimeSecs + "s");
                                                }
                                            }
                                        }
                                        // Tokens are stored only with a non-zero lifetime and
                                        // after isValidPrimaryToken accepts them. A rejected token
                                        // breaks processing, which clears jsonResponse and sends
                                        // NR_ATTEST or NR_REATTEST on to failover.
                                        if ((jsonResponse.has("at")) && (jsonResponse.has("al"))) {
                                            String tokenString;
                                            String lifeString;
                                            try {
                                                tokenString = jsonResponse.getString("at");
                                                lifeString = jsonResponse.getString("al");
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_PRIMARY_TOKENS_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                            if ((tokenString != null) && (lifeString != null)) {
                                                int lifetimeSecs;
                                                try {
                                                    lifetimeSecs = Integer.parseInt(lifeString);
                                                } catch (NumberFormatException e) {
                                                    thisFetch.logger.log(ErrorCode.DLE_PRIMARY_TOKENS_LIFETIME_NAN, e.toString());
                                                    break processResponse;
                                                }
                                                if (lifetimeSecs != 0) {
                                                    if (!thisFetch.requestBuilder.isValidPrimaryToken(tokenString)) {
                                                        thisFetch.logger.log(ErrorCode.DLE_PRIMARY_TOKENS_INVALID);
                                                        break processResponse;
                                                    }
                                                    milliTime = System.currentTimeMillis();
                                                    thisFetch.tokenStore.setPrimaryTokens(milliTime, lifetimeSecs * 1000, tokenString);
                                                    thisFetch.logger.log(ErrorCode.DLE_PRIMARY_TOKENS_RECEIVED, lifetimeSecs + "s");
                                                }
                                            }
                                        }
                                        // Only the outcome of the validity check is logged; an
                                        // invalid value does not break processing.
                                        if (jsonResponse.has("msk")) {
                                            try {
                                                String protectedMsk = jsonResponse.getString("msk");
                                                if (protectedMsk != null) {
                                                    if (thisFetch.requestBuilder.isValidMsk(protectedMsk))
                                                        thisFetch.logger.log(ErrorCode.DLE_MSK_RECEIVED_OKAY);
                                                    else
                                                        thisFetch.logger.log(ErrorCode.DLE_MSK_RECEIVED_INVALID);
                                                }
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_MSK_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        }
                                        // Stored as received and read back into RequestParams on
                                        // the next request build.
                                        if (jsonResponse.has("arc")) {
                                            try {
                                                String attestReason = jsonResponse.getString("arc");
                                                if (attestReason != null) {
                                                    thisFetch.tokenStore.setArc(attestReason);
                                                    thisFetch.logger.log(ErrorCode.DLE_ARC_RECEIVED, attestReason);
                                                }
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_ARC_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        }
                                        // "ft" must be a JSON object of names to token strings,
                                        // copied in the object's key order into a LinkedHashMap.
                                        // If any entry cannot be read, the whole set is dropped
                                        // and processing breaks. These tokens are what run()
                                        // consults first when resolving host protection.
                                        if ((jsonResponse.has("ft")) && (jsonResponse.has("fl"))) {
                                            JSONObject failoverTokens = null;
                                            String lifeString = null;
                                            try {
                                                failoverTokens = jsonResponse.getJSONObject("ft");
                                                lifeString = jsonResponse.getString("fl");
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_FAILOVER_TOKENS_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                            if ((failoverTokens != null) && (lifeString != null)) {
                                                int lifetimeSecs;
                                                try {
                                                    lifetimeSecs = Integer.parseInt(lifeString);
                                                } catch (NumberFormatException e) {
                                                    thisFetch.logger.log(ErrorCode.DLE_FAILOVER_TOKENS_LIFETIME_NAN, e.toString());
                                                    break processResponse;
                                                }
                                                if (lifetimeSecs != 0) {
                                                    milliTime = System.currentTimeMillis();
                                                    Map<String, String> tokens = new LinkedHashMap<>();
                                                    try {
                                                        Iterator<String> iterator = failoverTokens.keys();
                                                        while (iterator.hasNext()) {
                                                            String key = iterator.next();
                                                            String tokenValue = failoverTokens.getString(key);
                                                            tokens.put(key, tokenValue);
                                                        }
                                                    } catch (JSONException e) {
                                                        thisFetch.logger.log(ErrorCode.DLE_FAILOVER_TOKENS_INVALID, e.toString());
                                                        tokens = null;
                                                    }
                                                    if (tokens == null)
                                                        break processResponse;
                                                    thisFetch.tokenStore.setFailoverTokens(milliTime, lifetimeSecs * 1000, tokens);
                                                    thisFetch.logger.log(ErrorCode.DLE_FAILOVER_TOKENS_RECEIVED, lifetimeSecs + "s");
                                                }
                                            }
                                        }
                                        // A present "cv" becomes the calibration vector for the
                                        // next request build, and the switch below then picks
                                        // NR_CALIBRATE after a config, refresh or attest rule. An
                                        // absent one resets the vector to an empty string.
                                        if (jsonResponse.has("cv")) {
                                            thisFetch.logger.log(ErrorCode.DLE_CALIB_VECTOR_RECEIVED);
                                            try {
                                                calibrationVector = jsonResponse.getString("cv");
                                            } catch (JSONException e) {
                                                thisFetch.logger.log(ErrorCode.DLE_JSON_CALIB_VECTOR_EXCEPTION, e.toString());
                                                break processResponse;
                                            }
                                        } else {
                                            calibrationVector = "";
                                        }
                                        // Reached only when no key broke processing; it is the
                                        // only way a reply's jsonResponse survives to the
                                        // next-rule switch.
                                        responseProcessed = true;
                                    }
                                    if (!responseProcessed) {
                                        // Clearing both makes a partly processed reply count as no
                                        // reply. For example, an attest reply with a non-numeric
                                        // "al" moves to NR_FAILOVER instead of NR_PASS.
                                        calibrationVector = null;
                                        jsonResponse = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Determine the next rule to process
            switch (networkRuleType) {
                // No reply at all passes, so a config-only fetch does not fail just because no
                // JSON came back. A reply with neither "cv" nor "nt" goes to NR_REPORT.
                case NR_CONFIG:
                    thisFetch.metrics.increment(Metrics.MetricName.NET_RULE_CONFIG);
                    if (jsonResponse == null) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_PASS;
                    } else if (jsonResponse.has("cv")) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_CALIBRATE;
                    } else if (jsonResponse.has("nt")) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_PASS;
                    } else {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_REPORT;
                    }
                    break;

                // After a refresh, attestation needs both "nt" in the reply and a held command
                // list hash; the hash may have come from this same reply's "cl".
                case NR_REFRESH:
                    thisFetch.metrics.increment(Metrics.MetricName.NET_RULE_REFRESH);
                    if (jsonResponse == null) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAILOVER;
                    } else if (jsonResponse.has("cv")) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_CALIBRATE;
                    } else if ((jsonResponse.has("nt")) && (thisFetch.tokenStore.getCommandListHash() != null)) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_ATTEST;
                    } else {
                        // Operate in failover mode if no nonce and command list are available
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAILOVER;
                    }
                    break;

                // Calibration leads to a reattest only when its reply carries "nt"; a failed or
                // missing reply goes to failover.
                case NR_CALIBRATE:
                    thisFetch.metrics.increment(Metrics.MetricName.NET_RULE_CALIBRATE);
                    if ((jsonResponse != null) && (jsonResponse.has("nt")))
                        networkRuleType = NetworkRules.NetworkRuleType.NR_REATTEST;
                    else
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAILOVER;
                    break;

                // "cl" is checked before "at", so a reply carrying both still moves to NR_REATTEST
                // rather than NR_PASS.
                case NR_ATTEST:
                    thisFetch.metrics.increment(Metrics.MetricName.NET_RULE_ATTEST);
                    if (jsonResponse == null) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAILOVER;
                    } else if (jsonResponse.has("cv")) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_CALIBRATE;
                    } else if (jsonResponse.has("cl")) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_REATTEST;
                    } else if (jsonResponse.has("at")) {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_PASS;
                    } else {
                        // Operate in failover mode if no token was received
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAILOVER;
                    }
                    break;

                case NR_REATTEST:
                    thisFetch.metrics.increment(Metrics.MetricName.NET_RULE_REATTEST);
                    if ((jsonResponse != null) && (jsonResponse.has("at")))
                        networkRuleType = NetworkRules.NetworkRuleType.NR_PASS;
                    else
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAILOVER;
                    break;

                // Only a reply with "ft" counts here, whatever lifetime it had; any other JSON
                // reply goes to NR_REPORT.
                case NR_FAILOVER:
                    thisFetch.metrics.increment(Metrics.MetricName.NET_RULE_FAILOVER);
                    if (((jsonResponse != null) && (jsonResponse.has("ft"))) || (failoverReceived)) {
                        // Failover tokens or a unified failover message allow an exit without a failure
                        networkRuleType = NetworkRules.NetworkRuleType.NR_PASS;
                    } else {
                        networkRuleType = NetworkRules.NetworkRuleType.NR_REPORT;
                    }
                    break;

                // Both branches end in NR_FAIL. The only difference is that a report with no JSON
                // reply writes the request builder's log message to the Android log.
                case NR_REPORT:
                    thisFetch.metrics.increment(Metrics.MetricName.NET_RULE_REPORT);
                    if (jsonResponse == null) {
                        // Log the diagnostic message locally if the report got no response
                        Log.e("Approov", thisFetch.requestBuilder.getLogMessage());
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAIL;
                    } else {
                        // Abort following a report
                        networkRuleType = NetworkRules.NetworkRuleType.NR_FAIL;
                    }
                    break;

                // Any other rule type ends in NR_FAIL.
                default:
                    // NR_PASS and NR_FAIL never reach this switch, because the loop condition
                    // stops on them.
                    networkRuleType = NetworkRules.NetworkRuleType.NR_FAIL;
                    break;
            }
        }

        // Reset the HTTP transport state
        thisFetch.httpClient.reset();

        // Determine the result of the fetch, which will depend upon the status of completed network rules
        FetchResult result;
        // The interrupt check comes first, so even a loop that reached NR_PASS reports
        // POOR_NETWORK if the thread was interrupted. It counts both the backstop timeout and the
        // poor network metrics.
        if (Thread.currentThread().isInterrupted()) {
            // Fetch ended by an interrupt
            thisFetch.logger.log(ErrorCode.DLE_FETCH_INTERRUPT_DETECTED);
            thisFetch.metrics.increment(Metrics.MetricName.BACKSTOP_TIMEOUT);
            thisFetch.metrics.increment(Metrics.MetricName.RESULT_POOR_NETWORK);
            result = new FetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
        } else if (networkRuleType == NetworkRules.NetworkRuleType.NR_PASS) {
            thisFetch.logger.log(ErrorCode.DLE_RESULT_SUCCESS);
            thisFetch.metrics.increment(Metrics.MetricName.RESULT_SUCCESS);
            result = new FetchResult(Approov.TokenFetchStatus.SUCCESS, protectedMeasurementConfig);
        } else if (mitmDetected) {
            // A MITM flag outranks the network status, so a fetch that saw both reports
            // MITM_DETECTED.
            thisFetch.logger.log(ErrorCode.DLE_RESULT_MITM_DETECTED);
            thisFetch.metrics.increment(Metrics.MetricName.RESULT_MITM_DETECTED);
            result = new FetchResult(Approov.TokenFetchStatus.MITM_DETECTED, null);
        } else if (networkStatus.isPoorNetwork()) {
            // The network status records whether the network was found to be poor
            thisFetch.logger.log(ErrorCode.DLE_RESULT_POOR_NETWORK);
            thisFetch.metrics.increment(Metrics.MetricName.RESULT_POOR_NETWORK);
            result = new FetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
        } else {
            // Any other loop that did not pass ends with the no-service status, for example one
            // reaching NR_FAIL after a report on a network not flagged as poor.
            thisFetch.logger.log(ErrorCode.DLE_RESULT_NO_APPROOV);
            thisFetch.metrics.increment(Metrics.MetricName.RESULT_NO_APPROOV);
            result = new FetchResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, null);
        }

        // Return the result for this fetch
        return result;
    }

    /**
     * Builds the SDK info structure
     * @return SDK info
     */
    private RequestBuilder.SdkInfo buildSdkInfo() {
        // Every value is read afresh on each call, so each request build and measurement hash uses
        // the current proxies, config and OS data; the SDK version is a fixed string.
        String acvDate = config.getAcvDate();
        String proxies = deviceInfo.getProxies();
        String packageName = deviceInfo.getAppPackageName();
        String osVersion = deviceInfo.getOsVersion();
        String userAgent = config.getUserAgent();
        String productVersion = config.getProductVersion();
        return requestBuilder.new SdkInfo("2.9.0", acvDate, proxies, packageName, osVersion, userAgent, productVersion);
    }
}
