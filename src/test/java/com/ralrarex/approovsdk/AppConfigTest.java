/*
 * Checks how AppConfig treats an initial config and later signed updates. Each test installs an
 * initial config whose updateKey is the public half of a fresh key pair, then applies updates
 * signed with that key or with a different one. Every refused update must log its own error code
 * and leave the version, digest and state unchanged. An accepted update must raise the version,
 * report Updated once, and then move to Received on the next response.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import attestation.AttestationService;

import java.security.KeyPair;

import org.json.JSONObject;
import org.junit.Test;

// the initial config and signed updates: which are applied, which are refused and why
public class AppConfigTest {
    private final DiagnosticLogger logger = new DiagnosticLogger();
    private final AppConfig config = new AppConfig(null, logger, new OkHttpTransport(logger));

    /**
     * Applies the config unsigned (last argument false) with the key pair's public key as
     * updateKey. It returns the JSON so a test can build updates from it, and put changes that
     * same object in place.
     */
    private JSONObject initial(KeyPair keys) throws Exception {
        JSONObject json = new JSONObject(TestSupport.config("http://127.0.0.1:1"));
        json.put("updateKey", Base64Util.encode(keys.getPublic().getEncoded()));
        assertTrue(config.applyConfig(json.toString(), "device-1", false));
        return json;
    }

    @Test
    public void refusedUpdatesKeepTheConfig() throws Exception {
        KeyPair keys = TestSupport.keyPair();
        JSONObject json = initial(keys);
        String digest = config.getConfigDigest();

        // The payload is a valid version 2, but it is signed with a second, unrelated key, so the
        // check against updateKey fails.
        assertFalse(config.applyConfig(AttestationService.sign(TestSupport.keyPair().getPrivate(), json.put("version", 2).toString()), "device-1", true));
        assertTrue(TestSupport.logged(logger, ErrorCode.DLE_CONFIG_UPDATE_VERIFY_FAIL));
        // This one has the right key, but version 1 is not above the current version 1.
        assertFalse(config.applyConfig(AttestationService.sign(keys.getPrivate(), json.put("version", 1).toString()), "device-1", true));
        assertTrue(TestSupport.logged(logger, ErrorCode.DLE_UPDATE_VERSION_REJECTED));
        // This one is correctly signed, but the payload is not JSON.
        assertFalse(config.applyConfig(AttestationService.sign(keys.getPrivate(), "version 2"), "device-1", true));
        assertTrue(TestSupport.logged(logger, ErrorCode.DLE_CONFIG_UPDATE_PAYLOAD_FAIL));
        // The did is device-2 while the caller passes device-1, so the update names another
        // device; version stays 2 from here on because put mutates json.
        assertFalse(config.applyConfig(AttestationService.sign(keys.getPrivate(), json.put("version", 2).put("did", "device-2").toString()), "device-1", true));
        assertTrue(TestSupport.logged(logger, ErrorCode.DLE_UPDATE_CONFIG_REJECTED));
        json.remove("rules");
        // With rules removed and did set back to device-1, the update is newer, signed and aimed
        // at this device, but it is still refused as incompatible.
        assertFalse(config.applyConfig(AttestationService.sign(keys.getPrivate(), json.put("did", "device-1").toString()), "device-1", true));
        assertTrue(TestSupport.logged(logger, ErrorCode.DLE_CONFIG_UPDATE_INCOMPATIBLE));

        assertEquals("1", config.getConfigVersion());
        assertEquals(digest, config.getConfigDigest());
        assertEquals(AppConfig.ConfigState.Initial, config.getConfigState());
        // An unsigned, truncated JSON string is refused as well.
        assertFalse(config.applyConfig("{\"appId\":", "device-1", false));
    }

    @Test
    public void acceptedUpdateIsReportedOnceAndEndsForcedVersion() throws Exception {
        KeyPair keys = TestSupport.keyPair();
        JSONObject json = initial(keys);
        // Until an update is accepted, the forced version replaces the config's own version in
        // what is reported.
        config.setForcedVersion(7);
        assertEquals("7", config.getConfigVersion());
        config.onResponseReceived();
        // The accepted version 2 replaces forced version 7, and the state stays Updated until the
        // next response is received.
        assertTrue(config.applyConfig(AttestationService.sign(keys.getPrivate(), json.put("version", 2).put("did", "device-1").toString()), "device-1", true));
        assertEquals(AppConfig.ConfigState.Updated, config.getConfigState());
        assertEquals("2", config.getConfigVersion());
        config.onResponseReceived();
        assertEquals(AppConfig.ConfigState.Received, config.getConfigState());
    }
}
