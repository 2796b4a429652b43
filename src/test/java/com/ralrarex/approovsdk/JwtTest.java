/*
 * Checks that Jwt verifies ES256 tokens signed by AttestationService, including signatures whose
 * halves have a top bit set or a leading zero. It also checks that a token not in three parts is
 * refused with a message and that Metrics.reset empties its JSON report.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import attestation.AttestationService;

import java.security.KeyPair;

import org.junit.Test;

// ES256 signature checks through the DER conversion, and the metrics report
public class JwtTest {
    private final DiagnosticLogger logger = new DiagnosticLogger();

    @Test
    public void verifiesSignaturesWithTopBitsAndLeadingZeros() throws Exception {
        KeyPair keys = TestSupport.keyPair();
        byte[] publicKey = keys.getPublic().getEncoded();
        // The raw signature is R then S at 32 bytes each, so bytes 0 and 32 start each half; a
        // negative byte means the top bit is set.
        boolean[] seen = new boolean[4];   // R top bit, R leading zero, S top bit, S leading zero
        // 3000 signatures make all four cases very likely. Only the first 20 and those with a
        // leading zero are verified, which keeps the loop short.
        for (int i = 0; i < 3000; i++) {
            String token = AttestationService.sign(keys.getPrivate(), "{\"n\":" + i + "}");
            byte[] signature = Base64Util.decode(token.split("\\.")[2]);
            seen[0] |= signature[0] < 0;
            seen[1] |= signature[0] == 0;
            seen[2] |= signature[32] < 0;
            seen[3] |= signature[32] == 0;
            if ((i < 20) || (signature[0] == 0) || (signature[32] == 0))
                assertTrue("signature " + i, new Jwt(logger, token).verifySignature(publicKey));
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);

        String token = AttestationService.sign(keys.getPrivate(), "{}");
        String[] parts = token.split("\\.");
        // Swapping in another payload part and cutting two characters off the signature must both
        // fail, and the failures must log DLE_INVALID_JOSE_SIGNATURE.
        assertFalse(new Jwt(logger, parts[0] + ".e30g." + parts[2]).verifySignature(publicKey));
        assertFalse(new Jwt(logger, token.substring(0, token.length() - 2)).verifySignature(publicKey));
        assertTrue(logger.getEntries().contains(String.valueOf(ErrorCode.DLE_INVALID_JOSE_SIGNATURE.getCode())));
    }

    @Test
    public void refusesTokensNotInThreeParts() {
        try {
            new Jwt(logger, "eyJhIjoxfQ.eyJhIjoxfQ");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("JWT not in three parts", e.getMessage());
        }
    }

    @Test
    public void metricsResetEmptiesTheReport() {
        Metrics metrics = new Metrics(logger);
        metrics.increment(Metrics.MetricName.RESULT_SUCCESS);
        metrics.increment(Metrics.MetricName.RESULT_SUCCESS);
        // Two increments of one name show up as a count of 2 under its hyphenated key.
        assertEquals("{\"result-success\":2}", metrics.toJson());
        metrics.reset();
        assertEquals("{}", metrics.toJson());
    }
}
