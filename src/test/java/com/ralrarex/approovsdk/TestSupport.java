package com.ralrarex.approovsdk;

import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// the example's config pointed at a test server, a fetch that waits for its result, and log checks
final class TestSupport {

    static String config(String baseUrl) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("example/approov-config.json")), StandardCharsets.UTF_8);
        return text.replace("http://127.0.0.1:18089", baseUrl);
    }

    static Approov.TokenFetchResult fetch(String url) throws InterruptedException {
        BlockingQueue<Approov.TokenFetchResult> results = new LinkedBlockingQueue<>();
        Approov.fetchApproovToken(results::add, url);
        Approov.TokenFetchResult result = results.poll(60, TimeUnit.SECONDS);
        assertNotNull("no result for " + url, result);
        return result;
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    // whether the logger holds an entry of the code
    static boolean logged(DiagnosticLogger logger, ErrorCode code) {
        return logger.getEntries().stream().anyMatch(entry -> entry.startsWith(code.getCode() + ""));
    }

    // the payload of a JWT
    static JSONObject payload(String jwt) throws Exception {
        return new JSONObject(new String(Base64Util.decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }
}
