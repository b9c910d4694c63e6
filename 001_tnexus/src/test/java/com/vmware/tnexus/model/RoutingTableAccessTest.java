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
	void allowAndDenyRulesForIpv4() {
		assertTrue(allowed("10.9.8.7"), "no rules allow everybody");

		table.setForwardAccess("10.0.0.0/8, !10.1.0.0/16, 192.168.1.7");
		assertTrue(allowed("10.9.8.7"));
		assertTrue(allowed("192.168.1.7"));
		assertFalse(allowed("10.1.2.3"), "a deny rule wins over an allow rule");
		assertFalse(allowed("192.168.1.8"), "no positive rule matches");
		assertFalse(allowed("::1"), "an IPv6 address never matches an IPv4 rule");
	}

	@Test
	void rulesForIpv6() {
		table.setForwardAccess("fd00::/8, ::1, !fd00:0:0:1::/64");
		assertTrue(allowed("::1"));
		assertTrue(allowed("fd12::5"));
		assertFalse(allowed("fd00:0:0:1::9"));
		assertFalse(allowed("fe80::1"));
		assertFalse(allowed("127.0.0.1"));
	}
}
