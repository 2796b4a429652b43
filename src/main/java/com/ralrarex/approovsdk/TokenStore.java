package com.ralrarex.approovsdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the tokens and associated data received from the attestation service, with the times
 * at which they lapse.
 */
class TokenStore {
    private AttestTrigger attestTrigger;            // pending attestation trigger, or null
    private boolean tokenReceived;                  // whether a primary token was ever received
    private String primaryToken;                    // primary token, or null
    private long primaryExpiry;                     // time at which the primary token lapses
    private Map<String, String> failoverTokens = new LinkedHashMap<>();
    private String failoverMessage;                 // unified failover message, or null
    private long reviewTime;                        // no network fetch is made until this time
    private long lastFetchTime;                     // time at which the last token was received
    private String nonce;                           // request protection token, or null
    private long nonceExpiry;                       // time at which the nonce lapses
    private long minTokenRefreshMillis;
    private String commandListHash;
    private String dataHash;
    private String safetyNetApiKey;
    private String probeResult;
    private String arc;

    synchronized void setAttestTrigger(AttestTrigger trigger) {
        attestTrigger = trigger;
    }

    // the pending trigger, else expiry once a token was received, else launch
    synchronized AttestTrigger getAttestReason() {
        if (attestTrigger != null)
            return attestTrigger;
        return tokenReceived ? AttestTrigger.EXPIRED : AttestTrigger.LAUNCH;
    }

    synchronized void setPrimaryTokens(long milliTime, long lifetimeMs, String token) {
        primaryToken = token;
        primaryExpiry = milliTime + lifetimeMs;
        tokenReceived = true;
        attestTrigger = null;
        lastFetchTime = milliTime;
        reviewTime = primaryExpiry;
    }

    // the primary token while it is valid, else null
    synchronized String getDefaultProtection() {
        return (System.currentTimeMillis() < primaryExpiry) ? primaryToken : null;
    }

    synchronized String getCommonToken() {
        return getDefaultProtection();
    }

    synchronized void setFailoverTokens(long milliTime, long lifetimeMs, Map<String, String> tokens) {
        failoverTokens = tokens;
        reviewTime = milliTime + lifetimeMs;
    }

    synchronized Map<String, String> getFailoverTokens() {
        return failoverTokens;
    }

    // the message is kept until the next one, whatever its time of receipt
    synchronized void setUnifiedFailover(long milliTime, String message) {
        failoverMessage = message;
    }

    synchronized String getFailoverMessage() {
        return failoverMessage;
    }

    synchronized long getReviewTime() {
        return reviewTime;
    }

    synchronized long getLastFetchTime() {
        return lastFetchTime;
    }

    // drop the primary and failover tokens and the review time
    synchronized void resetAttestation() {
        primaryToken = null;
        primaryExpiry = 0;
        failoverTokens = new LinkedHashMap<>();
        reviewTime = 0;
    }

    synchronized void setNonce(long milliTime, long lifetimeMs, String nonce) {
        this.nonce = nonce;
        nonceExpiry = milliTime + lifetimeMs;
    }

    // the nonce while it is valid, else null
    synchronized String getRequestProtectionToken() {
        return (System.currentTimeMillis() < nonceExpiry) ? nonce : null;
    }

    // the time at which the nonce lapses and a refresh is needed
    synchronized long getRefreshTime() {
        return nonceExpiry;
    }

    synchronized long getMinTokenRefreshMillis() {
        return minTokenRefreshMillis;
    }

    synchronized void setMinTokenRefreshMillis(long minTokenRefreshMillis) {
        this.minTokenRefreshMillis = minTokenRefreshMillis;
    }

    synchronized String getCommandListHash() {
        return commandListHash;
    }

    synchronized void setCommandListHash(String commandListHash) {
        this.commandListHash = commandListHash;
    }

    synchronized String getDataHash() {
        return dataHash;
    }

    // a changed data hash forces the next fetch to attest
    synchronized void setDataHash(String dataHash) {
        this.dataHash = dataHash;
        attestTrigger = AttestTrigger.DATA_HASH_CHANGE;
        reviewTime = 0;
    }

    synchronized String getSafetyNetApiKey() {
        return safetyNetApiKey;
    }

    synchronized void setSafetyNetApiKey(String safetyNetApiKey) {
        this.safetyNetApiKey = safetyNetApiKey;
    }

    synchronized String getProbeResult() {
        return probeResult;
    }

    synchronized void setProbeResult(String probeResult) {
        this.probeResult = probeResult;
    }

    synchronized String getArc() {
        return arc;
    }

    synchronized void setArc(String arc) {
        this.arc = arc;
    }
}
