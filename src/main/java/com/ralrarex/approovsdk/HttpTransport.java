package com.ralrarex.approovsdk;

import java.net.URL;
import java.util.Map;

// handles a single http(s) request
abstract class HttpTransport {

    // represents an http(s) response
    class HttpResponse {
        HttpResponse() {
            this.statusCode = 404;
            this.body = null;
            this.mitmDetected = false;
            this.isHtml = false;
        }

        int statusCode;             // the http status code, or 404 if not set
        String body;                // the returned body or null if unset
        boolean mitmDetected;       // whether a pinning error occurred (indicating mitm)
        boolean isHtml;             // true if request url ended with ".html"
    }

    // transmit a request to the server, returning the response - handles mitm detection
    abstract HttpResponse send(URL url,
                               int timeout,
                               Map hostsAndHashes,
                               boolean isStrict,
                               byte[] postData,
                               Map headers);

    // close down this transport
    abstract void reset();
}
