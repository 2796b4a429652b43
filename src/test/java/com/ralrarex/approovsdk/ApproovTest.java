/*
 * Drives the public Approov calls end to end against a local AttestationService that records each
 * request's path, headers and body. Each test initializes Approov with a config that points at the
 * service, fetches through TestSupport, and checks the result's status, token payload claims and
 * the recorded request sequence. Covered cases are token reuse, URL refusal, config fetch and
 * update, measurement proofs, data hash, failover, metrics, lack of network, device ID stability
 * and unanswered rules. The service is stopped after every test.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.TestSupport.config;
import static com.ralrarex.approovsdk.TestSupport.fetch;
import static com.ralrarex.approovsdk.TestSupport.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import attestation.AttestationService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// each job through the public calls, against the attestation service stand-in
@RunWith(RobolectricTestRunner.class)
public class ApproovTest {
    private static final String URL = "https://api.example.com/v1";
    private AttestationService service;

    // start the stand-in, handing it the config at version 2 if asked, and initialize with the config
    private String start(boolean withUpdate) throws Exception {
        // Binding port 0 and closing the socket yields a port that was free a moment ago, and the
        // service then binds it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String config = config("http://127.0.0.1:" + port);
        // With withUpdate set, the service is handed the config at version 2; if the exact text
        // for version 1 is absent, replace leaves it unchanged.
        service = new AttestationService(port, withUpdate ? config.replace("\"version\": 1,", "\"version\": 2,") : null);
        service.start();
        Approov.initialize(RuntimeEnvironment.getApplication(), config);
        return config;
    }

    @After
    public void stop() {
        service.stop();
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (AttestationService.Request request : service.getRequests())
            paths.add(request.path);
        return paths;
    }

    /**
     * Returns the latest recorded request to the path, or null if none was made.
     */
    private AttestationService.Request last(String path) {
        AttestationService.Request found = null;
        for (AttestationService.Request request : service.getRequests())
            if (request.path.equals(path))
                found = request;
        return found;
    }

    @Test
    public void fetchesTokenThenReusesItWithinItsLifetime() throws Exception {
        start(false);
        Approov.TokenFetchResult result = fetch(URL);
        assertEquals(Approov.TokenFetchStatus.SUCCESS, result.getStatus());
        // The token's did claim must equal the Did header sent to /attest, and the first fetch
        // must call /refresh and then /attest.
        assertEquals(last("/attest").headers.getFirst("Did"), payload(result.getToken()).getString("did"));
        assertEquals("[/refresh, /attest]", paths().toString());

        // A different host within the token's lifetime gets the same token, and the request count
        // stays at 2.
        Approov.TokenFetchResult again = fetch("https://other.example.com/");
        assertEquals(result.getToken(), again.getToken());
        assertEquals(2, service.getRequests().size());
    }

    @Test
    public void refusesUrlsWithoutHttpsOrHost() throws Exception {
        start(false);
        // A plain http scheme, an empty host and a missing scheme each give BAD_URL before any
        // request is made.
        assertEquals(Approov.TokenFetchStatus.BAD_URL, fetch("http://api.example.com/v1").getStatus());
        assertEquals(Approov.TokenFetchStatus.BAD_URL, fetch("https://").getStatus());
        assertEquals(Approov.TokenFetchStatus.BAD_URL, fetch("//api.example.com/v1").getStatus());
        assertTrue(service.getRequests().isEmpty());
    }

    @Test
    public void fetchesConfigOnlyWhileInitial() throws Exception {
        start(false);
        // A fetch with no URL contacts only /config; the second gets SUCCESS without another
        // request because the config is no longer Initial.
        assertEquals(Approov.TokenFetchStatus.SUCCESS, fetch(null).getStatus());
        assertEquals(Approov.TokenFetchStatus.SUCCESS, fetch(null).getStatus());
        assertEquals("[/config]", paths().toString());
    }

    @Test
    public void appliesSignedConfigUpdate() throws Exception {
        start(true);
        // The first fetch picks up the version 2 config and reports a change; the next does not,
        // and /attest then sends Cjv as 2.
        assertTrue(fetch(null).isConfigChanged());
        assertFalse(fetch(URL).isConfigChanged());
        assertEquals("2", last("/attest").headers.getFirst("Cjv"));
    }

    @Test
    public void measurementGivesConfigForProofs() throws Exception {
        start(false);
        // The measurement query yields a 32-byte config, and the attest request carries the URL
        // host in Mrd plus Imh and Dmh headers.
        byte[] measurementConfig = fetch(URL + "?measurement").getMeasurementConfig();
        assertEquals(32, measurementConfig.length);
        AttestationService.Request attest = last("/attest");
        assertEquals("api.example.com", attest.headers.getFirst("Mrd"));
        assertNotNull(attest.headers.getFirst("Imh"));
        assertNotNull(attest.headers.getFirst("Dmh"));

        // Proofs depend on the input bytes and repeat for the same input; a 31-byte config gives
        // null instead of throwing.
        byte[] integrity = Approov.getIntegrityMeasurementProof(new byte[] { 1 }, measurementConfig);
        byte[] device = Approov.getDeviceMeasurementProof(new byte[] { 1 }, measurementConfig);
        assertNotNull(integrity);
        assertNotNull(device);
        assertFalse(java.util.Arrays.equals(integrity, Approov.getIntegrityMeasurementProof(new byte[] { 2 }, measurementConfig)));
        assertFalse(java.util.Arrays.equals(device, Approov.getDeviceMeasurementProof(new byte[] { 2 }, measurementConfig)));
        assertNull(Approov.getIntegrityMeasurementProof(new byte[] { 1 }, new byte[31]));
        assertArrayEquals(integrity, Approov.getIntegrityMeasurementProof(new byte[] { 1 }, measurementConfig));
    }

    @Test
    public void dataHashForcesAttestationAndIsInToken() throws Exception {
        start(false);
        fetch(URL);
        // Setting a data hash forces another /attest even though the token is still valid. The new
        // token carries the hash in dh, and the attest reason is data-hash-change.
        Approov.setDataHashInToken("hash-of-data");
        Approov.TokenFetchResult result = fetch(URL);
        assertEquals("[/refresh, /attest, /attest]", paths().toString());
        assertEquals("hash-of-data", payload(result.getToken()).getString("dh"));
        assertEquals("data-hash-change", new JSONObject(last("/attest").body).getString("reason"));
    }

    @Test
    public void failoverTokenWhenAttestationIsSkipped() throws Exception {
        // Port 0 lets the service choose its port, which getPort reads back.
        service = new AttestationService(0, null);
        service.start();
        String config = config("http://127.0.0.1:" + service.getPort());
        // With an empty pins object, the fetch uses /failover in place of /attest and still
        // succeeds with a token carrying this device's Did.
        Approov.initialize(RuntimeEnvironment.getApplication(), new JSONObject(config).put("pins", new JSONObject()).toString());
        Approov.TokenFetchResult result = fetch(URL);
        assertEquals(Approov.TokenFetchStatus.SUCCESS, result.getStatus());
        assertEquals("[/refresh, /failover]", paths().toString());
        assertEquals(last("/failover").headers.getFirst("Did"), payload(result.getToken()).getString("did"));
        // A host not covered by the config gives UNPROTECTED_URL.
        assertEquals(Approov.TokenFetchStatus.UNPROTECTED_URL, fetch("https://unprotected.example.com/").getStatus());
    }

    @Test
    public void metricsAreSentAndResetAfterAttestation() throws Exception {
        start(false);
        fetch(URL);
        // The first attest reports net-refresh. After a reattest caused by the data hash,
        // att-launch is gone and att-data-hash-change is 1, so the counts were cleared after the
        // first attestation.
        assertTrue(new JSONObject(last("/attest").body).getJSONObject("metrics").has("net-refresh"));
        Approov.setDataHashInToken("reset");
        fetch(URL);
        JSONObject metrics = new JSONObject(last("/attest").body).getJSONObject("metrics");
        assertFalse(metrics.has("att-launch"));
        assertEquals(1, metrics.getInt("att-data-hash-change"));
    }

    @Test
    public void noNetworkMakesNoRequest() throws Exception {
        start(false);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, fetch returns NO_NETWORK and the service receives nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Approov.TokenFetchStatus.NO_NETWORK, fetch(URL).getStatus());
        assertTrue(service.getRequests().isEmpty());
    }

    @Test
    public void deviceIdIsStableAcrossInitialize() throws Exception {
        String config = start(false);
        fetch(URL);
        // Initializing again with the same config must keep the device ID, so every one of the
        // four requests carries the first request's Did.
        Approov.initialize(RuntimeEnvironment.getApplication(), config);
        fetch(URL);
        List<AttestationService.Request> requests = service.getRequests();
        assertEquals(4, requests.size());
        for (AttestationService.Request request : requests)
            assertEquals(requests.get(0).headers.getFirst("Did"), request.headers.getFirst("Did"));
    }

    @Test
    public void unansweredRulesFailWithoutThrowing() throws Exception {
        service = new AttestationService(0, null);
        service.start();
        // Rules aimed at a path the service does not answer give NO_APPROOV_SERVICE; once the
        // service is stopped, the same fetch gives POOR_NETWORK.
        Approov.initialize(RuntimeEnvironment.getApplication(), config("http://127.0.0.1:" + service.getPort() + "/none"));
        assertEquals(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, fetch(URL).getStatus());
        service.stop();
        assertEquals(Approov.TokenFetchStatus.POOR_NETWORK, fetch(URL).getStatus());
    }
}
