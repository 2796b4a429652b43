/*
 * Names the reasons an attestation can be started, pairing each constant with the text code that
 * getCode returns for it.
 */
package com.ralrarex.approovsdk;

/**
 * The reason for an attestation.
 */
enum AttestTrigger {
    LAUNCH("launch"),
    EXPIRED("expiry"),
    IP_CHANGE("ip-change"),
    DATA_HASH_CHANGE("data-hash-change"),
    USER_ERROR_REPORT("user-error-report"),
    REVIEW_FAIL("review-fail"),
    MEASUREMENT("measurement");

    private final String code;

    AttestTrigger(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }
}
