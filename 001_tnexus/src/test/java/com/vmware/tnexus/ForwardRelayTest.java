/*
 * Tests the forward relay end to end and at the handler. A nexus on a free port picks a TLS server
 * by the SNI a client sends, turning through the destinations of a name and using the default for
 * unknown names. A RelayHandler whose outbound channel is inactive drops the data and closes.
 */
package com.vmware.tnexus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.vmware.tnexus.TlsTestSupport.TlsServer;
import com.vmware.tnexus.handler.RelayHandler;
import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.persistence.PersistentRoutingTable;
import com.vmware.tnexus.persistence.Persister;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForwardRelayTest {
	@TempDir
	File folder;

	@Test
	void relaysBySniWithRoundRobinAndDefault() throws Exception {
		try (TlsServer first = new TlsServer(folder, "first");
			 TlsServer second = new TlsServer(folder, "second");
			 TlsServer fallback = new TlsServer(folder, "fallback")) {
			// An empty table file must exist, since a persisted table cannot load from a folder
			// without one.
			new File(folder, "tnexus.json").createNewFile();
			PersistentRoutingTable table = new PersistentRoutingTable(new Persister(folder));
			table.setDefaultDestination(Arrays.asList(new Destination("127.0.0.1", fallback.port(), null)));
			table.put("app.test", "group1", new Destination("127.0.0.1", first.port(), null),
					new Destination("127.0.0.1", second.port(), null));

			int port = TlsTestSupport.freePort();
			TunnelNexus nexus = new TunnelNexus(port, -1, -1, -1, table, null);
			nexus.run();
			try {
				String reply1 = TlsTestSupport.request(port, "app.test");
				String reply2 = TlsTestSupport.request(port, "app.test");
				// With two destinations for app.test, consecutive requests reach both servers, and
				// the third request wraps back to the first one's server.
				assertNotEquals(reply1, reply2);
				assertEquals(new HashSet<>(Arrays.asList("first", "second")), new HashSet<>(Arrays.asList(reply1, reply2)));
				assertEquals(reply1, TlsTestSupport.request(port, "app.test"));
				assertEquals("fallback", TlsTestSupport.request(port, "unknown.test"));
			} finally {
				nexus.shutdown();
			}
		}
	}

	@Test
	void dataForAnInactiveOutboundIsReleasedAndTheRelayClosed() {
		EmbeddedChannel outbound = new EmbeddedChannel() {
			@Override
			public boolean isActive() {
				return false;
			}
		};
		// The outbound reports inactive, so the written buffer must be released down to refCnt 0
		// and the inbound channel closed rather than left open.
		EmbeddedChannel inbound = new EmbeddedChannel(new RelayHandler(outbound, "closing.test"));
		ByteBuf data = Unpooled.buffer().writeZero(16);

		inbound.writeInbound(data);
		assertEquals(0, data.refCnt());
		assertFalse(inbound.isOpen());
	}
}
