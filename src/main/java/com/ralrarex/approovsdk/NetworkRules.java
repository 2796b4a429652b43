/*
 * Holds ordered lists of endpoints per rule type and tries them one after another through an
 * HttpTransport until one answers. addRule appends to the list for its type; executeRules walks
 * that list, logs each attempt, flags poor network conditions on the shared NetworkStatus, and
 * sleeps a random backoff after a failure whose status the rule marks retryable. A 200 response
 * with a body, or a response flagged as a pinning failure, ends the walk at once; otherwise the
 * result is null.
 */
package com.ralrarex.approovsdk;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

// enforces network rules for fetches
class NetworkRules {

    // the network rule types
    public enum NetworkRuleType {
        NR_PASS("pass"),
        NR_FAIL("fail"),
        NR_CONFIG("config"),
        NR_REFRESH("refresh"),
        NR_CALIBRATE("calibrate"),
        NR_ATTEST("attest"),
        NR_REATTEST("reattest"),
        NR_FAILOVER("failover"),
        NR_REPORT("report");

        /**
         * Reverse lookup from key string to constant, filled once when the enum class initializes;
         * fromKey returns null for any string not listed, including a differently cased one.
         */
        private static Map<String, NetworkRuleType> byKey = new HashMap<>();
        static {
            for (NetworkRuleType type : NetworkRuleType.values())
                byKey.put(type.key, type);
        }

        private String key;
        static NetworkRuleType fromKey(String key) {
            return byKey.get(key);
        }
        NetworkRuleType(String key) {
            this.key = key;
        }
        String getKey() {
            return key;
        }
    }


    // represents a network rule
    class NetworkRule {
        private String ruleName;
        private URL url;
        private int timeout;                        // timeout for a request to be completed in milliseconds
        private Set retryStatusCodes;               // retry after backoff if response status is one of these
        private int minBackoffMs;                   // minimum backoff delay
        private int maxBackoffMs;                   // maximum backoff delay

        NetworkRule(String ruleName, URL url,
                    int timeout,
                    Set retryStatusCodes,
                    int minBackoffMs, int maxBackoffMs) {
            this.ruleName = ruleName;
            this.url = url;
            this.timeout = timeout;
            this.retryStatusCodes = retryStatusCodes;
            this.minBackoffMs = minBackoffMs;
            this.maxBackoffMs = maxBackoffMs;
        }
    }

    private DiagnosticLogger logger;
    private Map<NetworkRuleType, List<NetworkRule>> rules;
    private HttpTransport transport;
    private Random random;

    NetworkRules(DiagnosticLogger logger, HttpTransport transport) {
        this.logger = logger;
        this.transport = transport;
        this.rules = new HashMap<>();
        this.random = new Random();
    }

    // add a rule
    void addRule(NetworkRuleType type, String ruleName,
                 URL url,
                 int timeout,
                 Set retryStatusCodes,
                 int minBackoff,
                 int maxBackoff) {
        NetworkRule rule = new NetworkRule(ruleName, url, timeout, retryStatusCodes, minBackoff, maxBackoff);
        // The list is created on the first rule of a type and later rules append to it, so
        // execution order is the order of addRule calls.
        List<NetworkRule> rulesForType = this.rules.get(type);
        if (rulesForType == null) {
            rulesForType = new ArrayList<>();
            this.rules.put(type, rulesForType);
        }
        rulesForType.add(rule);

    }

    // execute the rules of a type in order, with backoff
    HttpTransport.HttpResponse executeRules(NetworkRuleType type,
                                        Map pinnedHosts,
                                        boolean isStrict,
                                        byte[] postData,
                                        Map headers,
                                        NetworkStatus networkStatus) {

        // do each rule in order, with retry
        List<NetworkRule> rulesForType = this.rules.get(type);
        if (rulesForType == null) {
            logger.log(ErrorCode.DLE_NO_NETWORK_RULES, type.getKey());
            return null;
        }

        Iterator<NetworkRule> iter = rulesForType.iterator();
        // The interrupt flag is checked before each rule, so an interrupt raised during a backoff
        // sleep ends the walk before the next send.
        while (iter.hasNext() && !Thread.currentThread().isInterrupted()) {
            NetworkRule rule = iter.next();

            // log sending
            String rstr = type.getKey() + ":" + rule.ruleName + ":" + rule.url.toString() + ":" + rule.timeout + "ms";
            if (postData != null)
                rstr += ":sending " + postData.length + " bytes";
            logger.log(ErrorCode.DLE_DOING_NETWORK_RULE, rstr);

            HttpTransport.HttpResponse response = transport.send(rule.url, rule.timeout, pinnedHosts, isStrict, postData, headers);
            // An interrupt that arrived while the request was in flight abandons all remaining
            // rules instead of moving to the next one.
            if (Thread.currentThread().isInterrupted()) {
                networkStatus.setPoorNetwork(true);
                logger.log(ErrorCode.DLE_NETWORK_INTERRUPTED, type.getKey() + ":" + rule.ruleName);
                return null;
            }

            // A null response means the transport failed below HTTP; the next rule is tried
            // without any backoff.
            if (response == null) {
                networkStatus.setPoorNetwork(true);
                logger.log(ErrorCode.DLE_NO_NETWORK_RESPONSE, type.getKey() + ":" + rule.ruleName);
                continue;
            }

            // if we have a mitm attack, stop straight away
            if (response.mitmDetected) {
                logger.log(ErrorCode.DLE_APPROOV_MITM_DETECTED);
                return response;
            }

            // check rule completed
            if (response.statusCode == 200) {
                // A 200 without a body stops the whole walk with null rather than trying another
                // endpoint.
                if (response.body == null) {
                    logger.log(ErrorCode.DLE_NETWORK_RULE_EMPTY_BODY, type.getKey() + ":" + rule.ruleName);
                    return null;
                }
                logger.log(ErrorCode.DLE_NETWORK_RULE_PASSED, type.getKey() + ":" + rule.ruleName + ":received " + response.body.length() + " bytes");
                return response;
            }

            // 408 is HTTP Request Timeout, so it also counts as a poor network whether or not this
            // rule retries it.
            if (response.statusCode == 408)
                networkStatus.setPoorNetwork(true);
            // Only statuses in the rule's retryStatusCodes, looked up as boxed Integer values,
            // lead to a backoff; any other error goes straight to the next rule.
            logger.log(ErrorCode.DLE_NETWORK_RULE_ERROR, type.getKey() + ":" + rule.ruleName + ":" + response.statusCode);

            // if unknown failure - no point in retrying
            if (!rule.retryStatusCodes.contains(response.statusCode))
                continue;

            // wait (backoff)
            int backoff = rule.minBackoffMs + this.random.nextInt(rule.maxBackoffMs - rule.minBackoffMs + 1);
            // The delay is uniform over min to max inclusive: with 100 and 500, nextInt(401)
            // yields 0 to 400, giving 100 to 500 ms; max below min makes nextInt throw. After the
            // sleep the loop moves on to the next rule rather than resending this one.
            logger.log(ErrorCode.DLE_NETWORK_RULE_BACKOFF, type.getKey() + ":" + rule.ruleName + ":" + rule.minBackoffMs + "-" + rule.maxBackoffMs + "ms");
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by sleep so the loop condition sees it and
                // stops.
                Thread.currentThread().interrupt();
                logger.log(ErrorCode.DLE_BACKOFF_INTERRUPTED, e.toString());
            }

            // go round again
        }

        // Reached when every rule was tried without success or the thread was interrupted at the
        // loop check.
        logger.log(ErrorCode.DLE_NETWORK_RULE_FAILED, type.getKey());
        return null;
    }

}
