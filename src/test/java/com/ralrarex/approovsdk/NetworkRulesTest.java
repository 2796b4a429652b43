/*
 * Exercises NetworkRules over the OkHttp transport against a MockWebServer. Rules are tried in
 * order: a status outside a rule's retry set moves straight to the next rule, while a status
 * inside it waits a backoff first. Timeout statuses mark the shared NetworkStatus as poor. A pin
 * mismatch is reported as MITM in strict mode and retried without pins otherwise. Each test queues
 * server responses in the order the rules will use them, since every rule hits the same server.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;

// the network rules over the OkHttp transport: retry, backoff, poor network and pinning
public class NetworkRulesTest {
    private final DiagnosticLogger logger = new DiagnosticLogger();
    private final MockWebServer server = new MockWebServer();
    private final NetworkStatus status = new NetworkStatus();
    /**
     * Every request carries only this Did header.
     */
    private final Map<String, String> headers = Collections.singletonMap("Did", "device");

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Adds count refresh rules, each at its own path with a retry set of just 503 and backoff
     * bounds of 100 and 200 ms.
     */
    private NetworkRules rules(int count) {
        NetworkRules rules = new NetworkRules(logger, new OkHttpTransport(logger));
        for (int i = 0; i < count; i++)
            rules.addRule(NetworkRules.NetworkRuleType.NR_REFRESH, "rule" + i, server.url("/r" + i).url(), 2000,
                    new HashSet<>(Arrays.asList(503)), 100, 200);
        return rules;
    }

    private HttpTransport.HttpResponse execute(NetworkRules rules, Map pins, boolean isStrict) {
        // Each call sends a one-byte body and the same NetworkStatus, so a poor-network mark
        // persists for the rest of the test.
        return rules.executeRules(NetworkRules.NetworkRuleType.NR_REFRESH, pins, isStrict, new byte[] { 1 }, headers, status);
    }

    @Test
    public void nonRetryStatusMovesOnAndRetryStatusBacksOff() throws Exception {
        NetworkRules rules = rules(2);
        // 500 is not in the retry set, so the second rule answers at once and no backoff is
        // logged.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("first"));
        assertEquals("first", execute(rules, null, false).body);
        assertFalse(TestSupport.logged(logger, ErrorCode.DLE_NETWORK_RULE_BACKOFF));

        // 503 is in the retry set, so at least the 100 ms minimum passes before the second rule
        // answers; the network is not marked poor.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("second"));
        long start = System.currentTimeMillis();
        assertEquals("second", execute(rules, null, false).body);
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertTrue(TestSupport.logged(logger, ErrorCode.DLE_NETWORK_RULE_BACKOFF));
        assertFalse(status.isPoorNetwork());

        // a fixed backoff (minimum equal to maximum) waits that long and goes on
        NetworkRules fixed = new NetworkRules(logger, new OkHttpTransport(logger));
        fixed.addRule(NetworkRules.NetworkRuleType.NR_REFRESH, "fixed", server.url("/fixed").url(), 2000,
                new HashSet<>(Arrays.asList(503)), 100, 100);
        fixed.addRule(NetworkRules.NetworkRuleType.NR_REFRESH, "next", server.url("/next").url(), 2000,
                new HashSet<>(Arrays.asList(503)), 100, 100);
        // The 503 on the fixed rule waits the 100 ms and then lets the next rule return "third".
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("third"));
        assertEquals("third", execute(fixed, null, false).body);
    }

    @Test
    public void timeoutStatusMarksPoorNetwork() {
        server.enqueue(new MockResponse().setResponseCode(408));
        server.enqueue(new MockResponse().setResponseCode(408));     // OkHttp tries a 408 twice
        // The only rule fails with a timeout status, so the result is null, the status turns poor
        // and the rule failure is logged.
        assertNull(execute(rules(1), null, false));
        assertTrue(status.isPoorNetwork());
        assertTrue(TestSupport.logged(logger, ErrorCode.DLE_NETWORK_RULE_FAILED));
    }

    @Test
    public void pinMismatchIsMitmWhenStrictAndFallsBackOtherwise() throws Exception {
        // The certificate names the server's host and is stored as the JVM default trust store, so
        // the TLS handshake itself succeeds and only the pin check can fail.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        File trustStore = File.createTempFile("trust", ".p12");
        trustStore.deleteOnExit();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("server", certificate.certificate());
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            Map<String, Object> pins = new HashMap<>();
            // The host gets a single pin that the certificate does not match, as the strict call's
            // result shows.
            pins.put(server.getHostName(), Collections.singletonList("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
            // In strict mode the mismatch gives a response flagged mitmDetected and logs
            // DLE_SSL_PEER_UNVERIFIED.
            assertTrue(execute(rules(1), pins, true).mitmDetected);
            assertTrue(TestSupport.logged(logger, ErrorCode.DLE_SSL_PEER_UNVERIFIED));
            server.enqueue(new MockResponse().setBody("unpinned"));
            // In non-strict mode the rule falls back to an unpinned request, which gets the queued
            // body, and logs DLE_PINNING_BACKOFF.
            assertEquals("unpinned", execute(rules(1), pins, false).body);
            assertTrue(TestSupport.logged(logger, ErrorCode.DLE_PINNING_BACKOFF));
        } finally {
            // Clearing the properties in finally keeps this trust store from affecting later tests
            // in the same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
