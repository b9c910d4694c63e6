/*
 * Starts the tunnel nexus. It builds a routing table persisted in the folder named by the first
 * argument (default /tmp), sets a default destination and two sample SNI routes, and creates a
 * TunnelNexus on port 9999. The nexus is built with a keystore when four or more arguments are
 * given, and without one otherwise. It then runs the nexus and blocks until its listening channels
 * close.
 */
package com.vmware.tnexus;

import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.persistence.PersistentRoutingTable;
import com.vmware.tnexus.persistence.Persister;
import com.vmware.tnexus.ssl.CertificateUtil;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// tnexus entry point.
public class App {
	static {
		// Static initializers run in text order, so this block runs before the logger field below
		// is created and logback sees the property. A value already given on the command line is
		// kept.
		if (System.getProperty("logback.configurationFile") == null) {
			System.setProperty(
					"logback.configurationFile",
					"file:conf" + File.separator + "tnexus-logback.xml");
		}
	}

	private static final Logger log = LoggerFactory.getLogger(App.class);

	public static void main( String[] args ) throws Exception
	{
		log.debug("Starting tunnel nexus...");

		String persistenceFolder = args.length > 0 ? args[0] : "/tmp";
		PersistentRoutingTable routingTable = new PersistentRoutingTable(new Persister(persistenceFolder));
		routingTable.setDefaultDestination(Arrays.asList(new Destination("127.0.0.1", 443, null)));

		routingTable.put("test1", "group1", new Destination("fedoraproject.org", 443, null), new Destination("www.kernel.org", 443, null));
		routingTable.put("test2", "group1", new Destination("www.kernel.org", 443, null));

		// Negative counts select defaults: no extra port, one thread per processor, one reverse
		// transport.
		// Optional keystore path, type and password, which is the key password too, enable TLS for
		// reverse transports.
		TunnelNexus nexus;
		// TLS for reverse transports needs all three of args[1] to args[3]. With fewer arguments
		// the six-argument constructor gets a null SslContextFactory.
		if (args.length > 3) {
			KeyStore keyStore = CertificateUtil.loadKeystore(args[1], args[2], args[3]);
			nexus = new TunnelNexus(9999, -1, -1, -1, routingTable, keyStore, args[3]);
		} else {
			nexus = new TunnelNexus(9999, -1, -1, -1, routingTable, null);
		}
		nexus.run();
		log.info("tnexus started.");
		// Blocks until the listening channels close, then starts shutting down the worker threads.
		nexus.waitFor();
		log.info("tnexus shut down gracefully.");
	}
}
