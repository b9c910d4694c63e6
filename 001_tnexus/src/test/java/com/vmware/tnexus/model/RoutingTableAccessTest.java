/*
 * Checks RoutingTable's forward access rules. With no rules set, every client is allowed. After
 * setForwardAccess, a client needs a matching allow block and no matching "!" block, for both IPv4
 * and IPv6.
 */
package com.vmware.tnexus.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RoutingTableAccessTest {
	private final RoutingTable table = new RoutingTable(Arrays.asList(new Destination("127.0.0.1", 443, null)));

	private boolean allowed(String address) {
		return table.validateForwardAccess(new InetSocketAddress(address, 0));
	}

	@Test
	void allowAndDenyRules() {
		assertTrue(allowed("10.9.8.7"), "no rules allow everybody");

		table.setForwardAccess("10.0.0.0/8, !10.1.0.0/16, 192.168.1.0/25, fd00::/8, !fd00:0:0:1::/64");
		assertTrue(allowed("10.9.8.7"));
		assertFalse(allowed("10.1.2.3"), "a deny rule wins over an allow rule");
		assertTrue(allowed("192.168.1.100"));
		assertFalse(allowed("192.168.1.200"), "no positive rule matches");
		assertTrue(allowed("fd12::5"));
		assertFalse(allowed("fd00:0:0:1::9"));
		assertFalse(allowed("::1"), "an address of the other family matches no rule");
	}
}
