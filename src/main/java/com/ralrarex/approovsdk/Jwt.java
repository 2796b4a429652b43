package com.ralrarex.approovsdk;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a dot-separated token into its three parts and checks an ECDSA signature over the header
 * and payload text with an EC public key.
 */
class Jwt {
    private DiagnosticLogger logger;
    private String header;
    private String payload;
    private String signature;
    private byte[] payloadBytes;
    private byte[] signatureBytes;


    /** Integrity verification of the given string token using ECDSA.
     *  Return whether or not the token has a valid signature for the
     *  payload using the provided public key bytes.
     *  @param publicKeyBytes
     *  The ECC public key in x.509 format.
     *
     *  @return true
     *    If the token signature is valid for the integrity of this token
     *  @return false
     *    If any cryptographic key or algorithm failure occurs, or if the
     *    signature does not match the expected value for the payload
     */
    boolean verifySignature(byte[] publicKeyBytes) {
        X509EncodedKeySpec spec;
        KeyFactory kf;
        ECPublicKey ecPublicKey;
        try {
            spec = new X509EncodedKeySpec(publicKeyBytes);
            kf = KeyFactory.getInstance("EC");
            ecPublicKey = (ECPublicKey) kf.generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            logger.log(ErrorCode.DLE_CONFIG_INVALID_KEY_SPEC, e.toString());
            return false;
        } catch (NoSuchAlgorithmException e) {
            logger.log(ErrorCode.DLE_CONFIG_NO_SUCH_ALGO, e.toString());
            return false;
        }

        // The signed input is the encoded header and payload text joined by a dot, not the decoded
        // bytes.
        byte[] signedBytes = String.format("%s.%s", header, payload).getBytes(Charset.forName("UTF-8"));
        byte[] derSignature = null;

        byte[] rawSig = Base64Util.decode(signature);
        // Only a 64-byte signature, R and S at 32 bytes each, is converted; any other length
        // leaves derSignature null and verification fails.
        if (rawSig.length == 64) {
            // convert the raw R||S signature into an ASN.1 DER sequence of two integers
            int lzr = countLeadingZeros(rawSig, 0, 32);
            int lzs = countLeadingZeros(rawSig, 32, rawSig.length);
            // A negative count gives 33 here, which counts the zero pad byte. For example, R
            // beginning 0x00 0x12 gives lzr 1 and lenr 31.
            int lenr = 32 - lzr;
            int lens = 32 - lzs;

            // Example: if R and S both have the top bit set, the sum is 33 + 33 + 4 = 70, so the
            // array is 72 bytes and begins 0x30 0x46.
            int derLen = lenr + lens + 2 + 2; // tag and length octets for R and S
            int idx = 1;
            if (derLen <= 0xff) {
                // DER lengths above 127 need the 0x81 long-form prefix, which adds one byte and
                // moves the length to index 2.
                if (derLen > 127) {
                    derSignature = new byte[derLen + 3];
                    derSignature[1] = (byte)0x81;
                    idx = 2;
                } else {
                    derSignature = new byte[derLen + 2];
                }

                derSignature[0] = 0x30;
                derSignature[idx++] = (byte)(derLen & 0xff);

                derSignature[idx++] = 0x02;
                derSignature[idx++] = (byte)lenr;
                // The zero pad byte keeps a value whose top bit is set positive as a DER integer.
                if (lzr < 0) {
                    derSignature[idx++] = 0x00;
                    System.arraycopy(rawSig, 0, derSignature, idx, 32);
                    idx += 32;
                } else {
                    int numr = Math.min(32, lenr);
                    System.arraycopy(rawSig, lzr, derSignature, idx, numr);
                    idx += numr;
                }

                derSignature[idx++] = 0x02;
                derSignature[idx++] = (byte)lens;
                if (lzs < 0) {
                    derSignature[idx++] = 0x00;
                    System.arraycopy(rawSig, 32, derSignature, idx, 32);
                } else {
                    int nums = Math.min(32, lens);
                    System.arraycopy(rawSig, 32 + lzs, derSignature, idx, nums);
                }
            }
        }

        if (derSignature == null) {
            logger.log(ErrorCode.DLE_INVALID_JOSE_SIGNATURE);
            return false;
        }

        boolean result = false;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(ecPublicKey);
            verifier.update(signedBytes);
            result = verifier.verify(derSignature);
        } catch (InvalidKeyException e) {
            logger.log(ErrorCode.DLE_CONFIG_INVALID_KEY, e.toString());
        } catch (NoSuchAlgorithmException e) {
            logger.log(ErrorCode.DLE_CONFIG_NO_SUCH_ALGO, e.toString());
        } catch (SignatureException e) {
            logger.log(ErrorCode.DLE_CONFIG_SIG_EXCEPTION, e.toString());
        }

        return result;
    }

    Jwt(DiagnosticLogger logger, String jwtString) {
        this.logger = logger;

        // split drops trailing empty strings, so a token that ends in a dot yields two parts and
        // is rejected.
        String[] parts = jwtString.split("\\.");

        if (parts.length != 3) {
            throw new IllegalArgumentException("JWT not in three parts");
        }

        header = parts[0];
        payload = parts[1];
        signature = parts[2];

        // Decoding here makes a badly formed payload or signature fail at construction with
        // IllegalArgumentException.
        payloadBytes = Base64Util.decode(payload);
        if (payloadBytes == null) {
            throw new IllegalArgumentException("JWT payload format error");
        }

        signatureBytes = Base64Util.decode(signature);
        if (signatureBytes == null) {
            throw new IllegalArgumentException("JWT signature format error");
        }
    }

    /** Count the leading zero bytes in the range; one less if the first
     *  significant byte has its top bit set, so that a negative result
     *  means a zero pad byte is needed for a positive DER integer.
     */
    private int countLeadingZeros(byte[] data, int start, int end) {
        int lz = 0;
        for (int i = start; i < end; lz++ ,i++) {
            if (data[i] != 0) {
                break;
            }
        }
        if ((data[start + lz] & 0xff) > 127) {
            lz--;
        }
        return lz;
    }

    /**
     * The payload is parsed again on every call and decoded with the platform default charset.
     * Returns null if it is not JSON.
     */
    JSONObject getPayload() {
        JSONObject payload = null;
        try {
            payload = new JSONObject(new String(payloadBytes));
        } catch (JSONException e) {
            logger.log(ErrorCode.DLE_CONFIG_PAYLOAD_NOT_JSON, e.toString());
        }

        return payload;
    }
}
