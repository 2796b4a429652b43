/*
 * Sends one HTTP(S) request with OkHttp, reusing a cached client until the timeout or the pin map
 * passed to send changes. rebuildClient applies the timeout to the connect, read, write and
 * whole-call limits and pins each host to its hashes; send builds a GET, or a PUT when post data
 * is given, executes it and converts the outcome to an HttpResponse. On a TLS verification failure
 * send either reports mitm or, when not strict, rebuilds an unpinned client and tries again. reset
 * drops the cached client so the next send rebuilds it.
 */
package com.ralrarex.approovsdk;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

// Handles an http(s) request implemented with okhttp3
final class OkHttpTransport extends HttpTransport {

    private DiagnosticLogger logger;
    private OkHttpClient clientRef;
    /**
     * Compared by reference in send, so a new map with identical contents still forces a rebuild.
     */
    private Map hostsAndHashesRef;
    private int timeoutRef;

    // setup a pinned client with the hosts
    private void rebuildClient(int timeout, Map hostsAndHashes) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient.Builder result = builder
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .callTimeout(timeout, TimeUnit.MILLISECONDS);

        // add pinning if there are hosts
        if ((hostsAndHashes != null) && !hostsAndHashes.isEmpty()) {
            // Each hash is prefixed with sha256/, so list values must be OkHttp-style base64
            // SHA-256 pins; a host may carry several hashes.
            CertificatePinner.Builder pinBuilder = new CertificatePinner.Builder();
            Set entries = hostsAndHashes.entrySet();
            for (Object entry1 : entries) {
                Map.Entry entry = (Map.Entry) entry1;
                String host = (String) entry.getKey();
                List hashes = (List) entry.getValue();
                for (Object hash : hashes) {
                    pinBuilder = pinBuilder.add(host, "sha256/" + hash);
                }
            }
            CertificatePinner pinner = pinBuilder.build();
            // certificatePinner returns the same builder, so result keeps the timeouts set above.
            result = builder.certificatePinner(pinner);
        }

        logger.log(ErrorCode.DLE_BUILD_OKHTTPCLIENT, timeout + "ms");
        clientRef = result.build();
        hostsAndHashesRef = hostsAndHashes;
        timeoutRef = timeout;
    }

    // transmit a request to the server, returning the response - handles mitm detection
    @Override
    HttpResponse send(URL url,
                      int timeout,
                      Map hostsAndHashes,
                      boolean isStrict,
                      byte[] postData,
                      Map headers) {

        // check client exists and timeout and hosts are the same
        if ((clientRef == null) ||
                (hostsAndHashesRef != hostsAndHashes) ||
                timeoutRef != timeout)
            rebuildClient(timeout, hostsAndHashes);

        okhttp3.Response response = null;
        RequestBody rbody = null;
        // if we have post data then do a PUT request
        if (postData != null)
            rbody = RequestBody.create(MediaType.parse("application/octet-stream"), postData);
        // The request is a GET unless postData was supplied, in which case the bytes go as a PUT
        // body.
        Request.Builder builder = new Request.Builder()
                .url(url);
        if (rbody != null)
            builder = builder.put(rbody);

        // add the headers to the request
        Set headerEntries = headers.entrySet();
        // headers must not be null; header() replaces any earlier value with the same name.
        for (Object hdrEntry1 : headerEntries) {
            Map.Entry hdrEntry = (Map.Entry) hdrEntry1;
            String hdrName = (String) hdrEntry.getKey();
            String hdrValue = (String) hdrEntry.getValue();
            builder = builder.header(hdrName, hdrValue);
        }

        Request request = builder.build();

        // The loop runs at most twice: after the fallback rebuild hostsAndHashesRef is null, so a
        // second TLS failure takes the mitm branch.
        boolean execute = true;
        while (execute) {
            execute = false;
            try {
                response = clientRef.newCall(request).execute();
            } catch (javax.net.ssl.SSLPeerUnverifiedException | javax.net.ssl.SSLHandshakeException e) {
                // is mitm - if strict mode then bail
                if (isStrict || this.hostsAndHashesRef == null) {
                    logger.log(e instanceof javax.net.ssl.SSLPeerUnverifiedException ?
                            ErrorCode.DLE_SSL_PEER_UNVERIFIED :
                            ErrorCode.DLE_SSL_HANDSHAKE_FAIL, e.toString());
                    HttpResponse httpResponse = new HttpResponse();
                    httpResponse.mitmDetected = true;
                    return httpResponse;
                }
                // drop back to an unpinned client and retry
                logger.log(ErrorCode.DLE_PINNING_BACKOFF);
                // The unpinned client replaces the cache, so the next send with the original pin
                // map sees a different reference and rebuilds a pinned client.
                rebuildClient(timeout, null);
                execute = true;
                continue;
            } catch (java.net.UnknownHostException e) {
                // unknown host, return a default response
                logger.log(ErrorCode.DLE_UNKNOWN_HOST, e.toString());
                // UnknownHostException is an IOException, so it must be caught before the general
                // handler; the default response carries status 404 and no body.
                return new HttpResponse();

            } catch (IOException e) {
                // this is an unknown condition
                logger.log(ErrorCode.DLE_EXEC_IO_EXCEPTION, e.toString());
                // Any other I/O failure yields null, which NetworkRules treats as no response and
                // marks the network poor.
                return null;
            }

        }
        if (response == null)
            return null;

        // log the ciphersuite history
        Handshake handshake = response.handshake();
        if (handshake != null)
            logger.log(ErrorCode.DLE_TLS_HANDSHAKE, handshake.tlsVersion() + ", CipherSuite:" + handshake.cipherSuite());

        // extract the http response
        HttpResponse httpResponse = new HttpResponse();
        try {
            httpResponse.statusCode = response.code();
            if (response.body() != null) {
                // string() reads the whole body into memory; isHtml is set only when a body exists
                // and the URL path ends in .html.
                httpResponse.body = response.body().string();
                if (url.getPath().endsWith(".html"))
                    httpResponse.isHtml = true;
            }
        } catch (IOException e) {
            // this is an unknown condition
            logger.log(ErrorCode.DLE_BODY_IO_EXCEPTION, e.toString());
            // The response is closed on both the failure and success paths to release its
            // connection.
            response.close();
            return null;
        }
        response.close();
        return httpResponse;

    }

    @Override
    void reset() {
        this.clientRef = null;
    }

    OkHttpTransport(DiagnosticLogger logger) {
        this.clientRef = null;
        this.hostsAndHashesRef = null;
        this.timeoutRef = 0;
        this.logger = logger;
    }

}
