/*
 * The example app: it initializes the SDK with example/approov-config.json, starts the attestation
 * stand-in from stubs/ in-process on the config's port (or -Dport), fetches a token for each URL
 * in -Durls (none: a config-only fetch) and prints each result. Robolectric is the app's host:
 *
 *   mvn -q test -Dtest=ExampleApp -Durls=https://api.example.com/v1,https://unprotected.example.com/
 *
 * -Dupdate=FILE hands the stand-in a newer config, which it signs and sends to the SDK.
 */
package app;

import attestation.AttestationService;

import com.ralrarex.approovsdk.Approov;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void run() throws Exception {
        String config = read("example/approov-config.json");
        Matcher configPort = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(config);
        configPort.find();
        String port = System.getProperty("port", configPort.group(1));
        config = config.replace("127.0.0.1:" + configPort.group(1) + "/", "127.0.0.1:" + port + "/");
        String update = System.getProperty("update");
        AttestationService service = new AttestationService(Integer.parseInt(port), (update == null) ? null : read(update));
        service.start();
        try {
            Approov.initialize(RuntimeEnvironment.getApplication(), config);
            String urls = System.getProperty("urls", "");
            List<String> list = urls.isEmpty() ? Collections.singletonList(null) : Arrays.asList(urls.split(","));
            for (String url : list) {
                BlockingQueue<Approov.TokenFetchResult> results = new LinkedBlockingQueue<>();
                Approov.fetchApproovToken(results::add, url);
                Approov.TokenFetchResult result = results.poll(60, TimeUnit.SECONDS);
                System.out.println(url + ": " + result.getStatus() + " token=" + result.getToken()
                        + " configChanged=" + result.isConfigChanged());
            }
        } finally {
            service.stop();
        }
    }
}
