/*
 * Shortens long SHA strings for display by keeping the first and last 12 characters around an
 * ellipsis.
 */
package com.vmware.tnexus.util;

import java.util.List;
import java.util.stream.Collectors;

public class ShaUtil {

    public static String abbreviate(String sha) {
        if (sha == null) {
            return null;
        } else if (sha.length() <= 24) {
            return sha; // don't abbreviate short strings that we won't save room by abbreviating
        }

        String prefix = sha.substring(0, 12);
        String suffix = sha.substring(sha.length() - 12);
        return prefix + "..." + suffix;
    }

    public static String abbreviateShas(List<String> shas) {
        return shas.stream()
                .map(ShaUtil::abbreviate)
                .collect(Collectors.joining(", "));
    }
}
