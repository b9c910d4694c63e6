/*
 * Parses the block once into network bytes and a prefix length, then compares each candidate bit
 * by bit up to that prefix. Both sides go through InetAddress, so a 4-byte array and a 16-byte
 * array never match.
 */
package com.vmware.tnexus.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Matches addresses against one IPv4 or IPv6 address or CIDR block, such as "10.0.0.0/8" or
 * "fd00::/8"; an address of the other family never matches.
 */
public class IpAddressMatcher {
    private final byte[] network;
    private final int prefixLength;

    public IpAddressMatcher(String address) {
        int slash = address.indexOf('/');
        network = parse(slash < 0 ? address : address.substring(0, slash));
        // Without a slash the whole address must match: 4 bytes give prefix 32, 16 bytes give 128.
        // A non-numeric suffix fails in parseInt with NumberFormatException.
        prefixLength = slash < 0 ? network.length * 8 : Integer.parseInt(address.substring(slash + 1));
        if (prefixLength < 0 || prefixLength > network.length * 8) {
            throw new IllegalArgumentException("Bad prefix length in " + address);
        }
    }

    public boolean matches(String address) {
        byte[] candidate = parse(address);
        if (candidate.length != network.length) {
            return false;
        }
        int fullBytes = prefixLength / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (candidate[i] != network[i]) {
                return false;
            }
        }
        int remainingBits = prefixLength % 8;
        if (remainingBits == 0) {
            return true;
        }
        int mask = (0xFF << (8 - remainingBits)) & 0xFF;
        return (candidate[fullBytes] & mask) == (network[fullBytes] & mask);
    }

    private static byte[] parse(String address) {
        try {
            return InetAddress.getByName(address).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + address, e);
        }
    }
}
