package com.ralrarex.approovsdk;

// the outcome of a network fetch, with any protected measurement configuration
class FetchResult {
    private Approov.TokenFetchStatus status;
    private byte[] measurementConfig;

    FetchResult(Approov.TokenFetchStatus status, byte[] measurementConfig) {
        this.status = status;
        this.measurementConfig = measurementConfig;
    }

    Approov.TokenFetchStatus getStatus() {
        return status;
    }

    byte[] getMeasurementConfig() {
        return measurementConfig;
    }
}
