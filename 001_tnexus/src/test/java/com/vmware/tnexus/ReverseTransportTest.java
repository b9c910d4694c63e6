/*
 * Runs two nexus instances on loopback: A accepts reverse transports and B dials them, each with
 * its own folder, table file and self-signed keystore. A's table maps B's certificate thumbprint
 * to app.test. B's table names A by port and thumbprint and routes app.test to a local TLS server.
 * So a client asking A for app.test is answered by that server through B's transport. Other tests
 * cover forward access rules, a refused certificate, a client with no transport, and routes set at
 * runtime; every started nexus is shut down after each test.
 */
package com.vmware.tnexus;

import static com.vmware.tnexus.TlsTestSupport.PASSWORD;
import static com.vmware.tnexus.TlsTestSupport.createKeystore;
import static com.vmware.tnexus.TlsTestSupport.freePort;
import static com.vmware.tnexus.TlsTestSupport.loadKeystore;
import static com.vmware.tnexus.TlsTestSupport.request;
import static com.vmware.tnexus.TlsTestSupport.thumbprint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.vmware.tnexus.TlsTestSupport.TlsServer;
import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.model.DestinationGroup;
import com.vmware.tnexus.model.ReverseServer;
import com.vmware.tnexus.persistence.PersistentRoutingTable;
import com.vmware.tnexus.persistence.Persister;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReverseTransportTest {
	@TempDir
	File folder;

	private final List<TunnelNexus> started = new ArrayList<>();

	@AfterEach
	void shutdown() throws InterruptedException {
		for (TunnelNexus nexus : started) {
			nexus.shutdown();
		}
	}

	private static String table(String forward, String reverseDestinations, String reverseServers) {
		return "{\"defaultDestination\": [{\"address\": \"127.0.0.1\", \"port\": 1}], \"routingRules\": {\"g\": {"
				+ "\"forwardDestinations\": {" + forward + "}, \"reverseDestinations\": {" + reverseDestinations
				+ "}, \"reverseServers\": [" + reverseServers + "]}}}";
	}

	/** Nexus A's table: app.test goes over the reverse transports of the client with this SHA. */
	private static String tableOfA(String clientSha) {
		return table("", "\"" + clientSha + "\": [\"app.test\"]", "");
	}

	/** Nexus B's table: these forward routes, and A at this port and SHA as its reverse server. */
	private static String tableOfB(String forward, int portA, String shaA) {
		return table(forward, "", "{\"address\": \"127.0.0.1\", \"port\": " + portA + ", \"shas\": [\"" + shaA + "\"]}");
	}

	/** Starts a nexus the way App does: a persistent table on its own folder, and a keystore. */
	private TunnelNexus start(String name, int port, String tableJson, KeyStore keyStore, int transports) throws Exception {
		File dir = new File(folder, name);
		dir.mkdir();
		Files.write(new File(dir, "tnexus.json").toPath(), tableJson.getBytes(StandardCharsets.UTF_8));
		PersistentRoutingTable table = new PersistentRoutingTable(new Persister(dir));
		// The last argument of start goes in as the fourth constructor argument. The first test
		// gives B the value two and then waits until A counts two transports of B.
		TunnelNexus nexus = new TunnelNexus(port, -1, 1, transports, table, keyStore, PASSWORD);
		nexus.run();
		started.add(nexus);
		return nexus;
	}

	private KeyStore keystore(String name) throws Exception {
		return loadKeystore(createKeystore(folder, name));
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, before failing with the given
	 * description.
	 */
	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out waiting until " + what);
	}

	@Test
	void relaysAClientThroughTheReverseTransport() throws Exception {
		try (TlsServer server = new TlsServer(folder, "behind-b")) {
			KeyStore keyStoreA = keystore("nexus-a");
			KeyStore keyStoreB = keystore("nexus-b");
			String shaA = thumbprint(keyStoreA);
			String shaB = thumbprint(keyStoreB);
			int portA = freePort();
			TunnelNexus nexusA = start("a", portA, tableOfA(shaB), keyStoreA, 1);
			TunnelNexus nexusB = start("b", freePort(),
					tableOfB("\"app.test\": [{\"address\": \"127.0.0.1\", \"port\": " + server.port() + "}]", portA, shaA),
					keyStoreB, 2);

			// reverseTransportStats maps a client thumbprint to a count. Comparing from
			// Integer.valueOf(2) keeps the check false, rather than throwing, while B's entry is
			// still absent.
			await(() -> Integer.valueOf(2).equals(nexusA.routingTable.reverseTransportStats().get(shaB)),
					"A holds two reverse transports of B");
			assertEquals("behind-b", request(portA, "app.test"));

			// The channels are copied before stopping, so they can still be awaited after
			// stopReverseTransports drops the count for A to zero.
			List<Channel> outgoing = new ArrayList<>(nexusB.routingTable.getOutgoingTransports(shaA));
			assertTrue(outgoing.size() >= 2);
			nexusB.stopReverseTransports();
			assertEquals(0, nexusB.routingTable.currentOutgoingTransports(shaA));
			for (Channel channel : outgoing) {
				assertTrue(channel.closeFuture().await(5000));
			}

			nexusA.shutdown();
			// A refused connection means A's listener is gone. A successful connect keeps the wait
			// going, and try-with-resources closes that socket.
			await(() -> {
				try (Socket socket = new Socket("127.0.0.1", portA)) {
					return false;
				} catch (IOException refused) {
					return true;
				}
			}, "A no longer listens");
		}
	}

	@Test
	void forwardAccessRulesBindClientsNotReverseTransports() throws Exception {
		try (TlsServer server = new TlsServer(folder, "behind-b")) {
			KeyStore keyStoreA = keystore("nexus-a");
			KeyStore keyStoreB = keystore("nexus-b");
			String shaB = thumbprint(keyStoreB);
			int portA = freePort();
			TunnelNexus nexusA = start("a", portA, tableOfA(shaB), keyStoreA, 1);
			nexusA.routingTable.setForwardAccess("10.0.0.0/8");
			start("b", freePort(),
					tableOfB("\"app.test\": [{\"address\": \"127.0.0.1\", \"port\": " + server.port() + "}]", portA, thumbprint(keyStoreA)),
					keyStoreB, 1);

			await(() -> nexusA.routingTable.reverseTransportStats().containsKey(shaB), "A holds a reverse transport of B");
			try {
				assertNull(request(portA, "app.test"));
			} catch (IOException expected) {
				// the loopback client is refused by the forward rules
			}
		}
	}

	@Test
	void untrustedCertificateNeverBecomesAReverseTransport() throws Exception {
		KeyStore keyStoreA = keystore("nexus-a");
		String shaA = thumbprint(keyStoreA);
		// A trusts the thumbprint of a keystore that no nexus uses, while B presents the untrusted
		// one, so B's certificate matches no reverse destination of A.
		String trustedSha = thumbprint(keystore("trusted"));
		int portA = freePort();
		TunnelNexus nexusA = start("a", portA, tableOfA(trustedSha), keyStoreA, 1);
		TunnelNexus nexusB = start("b", freePort(),
				tableOfB("", portA, shaA),
				keystore("untrusted"), 1);

		// Done once B has tried at least one transport and every one of them is closed; by then A
		// must hold none.
		await(() -> {
			List<Channel> outgoing = new ArrayList<>(nexusB.routingTable.getOutgoingTransports(shaA));
			return !outgoing.isEmpty() && outgoing.stream().noneMatch(Channel::isOpen);
		}, "B's transport is refused");
		assertTrue(nexusA.routingTable.reverseTransportStats().isEmpty());
	}

	@Test
	void clientIsClosedWhenNoTransportArrives() throws Exception {
		int portA = freePort();
		// The reverse destination names the thumbprint of a keystore no nexus uses, so no
		// transport for lonely.test can ever arrive.
		start("a", portA, table("", "\"" + thumbprint(keystore("absent")) + "\": [\"lonely.test\"]", ""),
				keystore("nexus-a"), 1);

		long begin = System.currentTimeMillis();
		try {
			assertNull(request(portA, "lonely.test"));
		} catch (IOException expected) {
			// the handshake was cut off
		}
		// A holds the client at least 9000 ms before closing it. The 15 s read timeout in request
		// leaves room for that wait.
		assertTrue(System.currentTimeMillis() - begin >= 9000, "the retries ran before the close");
	}

	@Test
	void updateReverseTunnelsTakesNewShaAndServer() throws Exception {
		try (TlsServer server = new TlsServer(folder, "behind-b")) {
			KeyStore keyStoreA = keystore("nexus-a");
			KeyStore keyStoreB = keystore("nexus-b");
			int portA = freePort();
			// Both nexus instances start from an empty table file. Their routes and reverse
			// servers are set later through replace and take effect on updateReverseTunnels.
			TunnelNexus nexusA = start("a", portA, "", keyStoreA, 1);
			TunnelNexus nexusB = start("b", freePort(), "", keyStoreB, 1);

			// A gets group g with no forward routes and sends app.test over the transports of B's
			// thumbprint.
			nexusA.routingTable.replace(new DestinationGroup("g", Collections.emptyMap()), Collections.emptyList(),
					Map.of(thumbprint(keyStoreB), List.of("app.test")));
			nexusA.updateReverseTunnels();
			// B forwards app.test to the local server and uses A, at portA with A's thumbprint, as
			// its reverse server.
			nexusB.routingTable.replace(
					new DestinationGroup("g", Map.of("app.test", List.of(new Destination("127.0.0.1", server.port(), null)))),
					List.of(new ReverseServer("127.0.0.1", portA, List.of(thumbprint(keyStoreA)))), Collections.emptyMap());
			nexusB.updateReverseTunnels();

			await(() -> !nexusA.routingTable.reverseTransportStats().isEmpty(), "A holds a reverse transport");
			assertEquals("behind-b", request(portA, "app.test"));
		}
	}
}
