package com.vmware.tnexus.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IpAuthorizer {
    private static final Logger log = LoggerFactory.getLogger(IpAuthorizer.class);


    /**
     * Overrides matches so every address passes, even one the matcher could not parse.
     */
    public static final IpAuthorizer.Rule ALLOW_ALL_RULE = new IpAuthorizer.Rule(true, "0.0.0.0/0") {
        @Override
        public boolean matches(String address) {
            return true;
        }
    };


    public static final List<IpAuthorizer.Rule> ALLOW_ALL = Collections.singletonList(ALLOW_ALL_RULE);

    public static class Rule {
        public final boolean isPositive;
        protected final IpAddressMatcher matcher;
        private final String rawAddress;

        public Rule(boolean isPositive, String address) {
            this.isPositive = isPositive;
            this.matcher = new IpAddressMatcher(address);
            rawAddress = address;
        }

        public Rule(String address) {
            rawAddress = address;
            if (address.startsWith("!")) {
                isPositive = false;
                this.matcher = new IpAddressMatcher(address.substring(1).trim());
            } else {
                isPositive = true;
                this.matcher = new IpAddressMatcher(address);
            }
        }

        public boolean matches(String address) {
            return matcher.matches(address);
        }

        public String rawAddress() {
            return rawAddress;
        }

        @Override
        public String toString() {
            return "Rule{ " + (isPositive ? "== " : "!= ") + rawAddress + " }";
        }
    }

    /**
     * matches an IP address against a list of rules. if any NEGATIVE rule matches, authorization fails, and if no
     * POSITIVE rule matches, authorization fails, because a POSITIVE rule must match for authorization to succeed.
     *
     * @param remoteAddr address to check
     * @param rules rules to check
     *
     * @return true if authorized
     */

    public static boolean authorize(String remoteAddr, List<Rule> rules) {
        // An empty rule list always denies, since no positive rule can match.
        boolean positiveMatch = false;
        for (Rule rule : rules) {
            boolean matches = rule.matches(remoteAddr);
            if (matches && !rule.isPositive) {
                // if the addr matches a NEGATIVE rule, fail.
                // immediately return false
                log.error("Authorization by source IP failure: the client IP " +
                        "{} matched the negative rule {}", remoteAddr, rule);

                return false;
            } else if (matches && rule.isPositive) {
                // if the addr matches a POSITIVE rule, set the positiveMatch flag
                // to true, but do not return TRUE yet.
                positiveMatch = true;
            }
        }
        if (!positiveMatch) {
            // in this case none of the POSITIVE rule clauses
            // were ever matched
            log.error("Authorization by source IP failure: the client IP {} " +
                    "did not match any positive rules: {}", remoteAddr, rules);
            return false;
        }

        if (log.isTraceEnabled()) {
            log.trace("Authorization by source IP {} successful. We checked the following rules: {}",
                    remoteAddr, rules);
        }
        // in any other case, grant authorization
        return true;
    }


    /**
     * Splits on commas and drops blank terms, so "a,,b," yields two rules and an empty or blank
     * string yields none, which authorize treats as deny all.
     */
    public static List<Rule> parseRules(String rules) {
        return Arrays.stream(rules.split(","))
                .map(term -> term.trim())
                .filter(term -> term.length() > 0) //remove empty
                .map(term -> new Rule(term))
                .collect(Collectors.toList());
    }
}
