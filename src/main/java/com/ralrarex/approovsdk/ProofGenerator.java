package com.ralrarex.approovsdk;

import java.util.Arrays;

/**
 * Produces integrity and device proofs through RequestBuilder and reconfigures measurement only
 * when the config hash changes.
 */
class ProofGenerator {
    private DiagnosticLogger logger;
    private DeviceInfo deviceInfo;
    private RequestBuilder signer;
    private AppConfig settings;

    /**
     * Holds the last hash accepted by setMeasurementConfig and is shared by both proof types. It
     * is null until the first successful change.
     */
    private byte[] configHash;

    /** Get an integrity proof for a given config and data hash
     * @param dataHash
     *  hash to embed into the proof signature
     * @param mconfigHash
     * configuration hash for the proof
     * @return integrity proof, NULL on error
     */
    synchronized byte[] getIntegrityProof(final byte[] dataHash, final byte[] mconfigHash) {
        // Arrays.equals treats two nulls as equal, so a null hash on a fresh instance skips
        // configuration.
        if (!Arrays.equals(mconfigHash, configHash)) {
            if (!signer.setMeasurementConfig(mconfigHash)) {
                logger.log(ErrorCode.DLE_INTEGRITY_CONFIG_FAIL);
                return null;
            }
            // Set only after success, so a failed change is retried on the next call. The caller's
            // array is kept by reference.
            configHash = mconfigHash;
            logger.log(ErrorCode.DLE_INTEGRITY_CONFIG_CHANGE);
        }

        RequestBuilder.SdkInfo sdkInfo = signer.new SdkInfo(
            "2.9.0",
            settings.getAppId(),
            deviceInfo.getPlatform(),
            deviceInfo.getOsVersion(),
            deviceInfo.getDeviceModel(),
            settings.getAppVersion(),
            settings.getAppSignature()
        );

        String keyId = deviceInfo.getKeyId();
        byte[] proof = signer.getIntegrityProof(keyId, sdkInfo, dataHash);
        if (proof == null) {
            logger.log(ErrorCode.DLE_INTEGRITY_PROOF_FAIL);
        }
        return proof;
    }


    ProofGenerator(DiagnosticLogger logger, DeviceInfo info, RequestBuilder signer, AppConfig settings) {
        this.logger = logger;
        this.deviceInfo = info;
        this.signer = signer;
        this.settings = settings;
        configHash = null;
    }

    /** Get a device proof for a given config and data hash
     * @param dataHash
     *  hash to embed into the proof signature
     * @param mconfigHash
     * configuration hash for the proof
     * @return device proof, NULL on error
     */
    synchronized byte[] getDeviceProof(final byte[] dataHash, final byte[] mconfigHash) {
        // Alternating hashes between integrity and device calls triggers reconfiguration on each
        // call.
        if (!Arrays.equals(mconfigHash, configHash)) {
            if (!signer.setMeasurementConfig(mconfigHash)) {
                logger.log(ErrorCode.DLE_DEVICE_CONFIG_FAIL);
                return null;
            }
            configHash = mconfigHash;
            logger.log(ErrorCode.DLE_DEVICE_CONFIG_CHANGE);
        }

        String keyId = deviceInfo.getKeyId();
        byte[] proof = signer.getDeviceProof(keyId, dataHash);
        if (proof == null) {
            logger.log(ErrorCode.DLE_DEVICE_PROOF_FAIL);
        }
        return proof;
    }

}
