/*
 * Test helpers for TLS on loopback. Keystores are made with the running JVM's keytool, each
 * holding one key under alias tnexus, and their certificate thumbprint is computed through
 * CertificateUtil. A client sends one line with a chosen SNI and accepts any server certificate. A
 * server answers every line with its own name. All keystores share one fixed password.
 */
package com.vmware.tnexus;

import com.vmware.tnexus.ssl.CertificateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Keystores, a local TLS server that answers each line with its own name, and a TLS client that
 * sends a SNI, for the tests; everything stays on the loopback address.
 */
public class TlsTestSupport {
	public static final String PASSWORD = "changeit";

	/** Creates a PKCS12 keystore with one self-signed RSA key under the alias "tnexus". */
	public static File createKeystore(File folder, String name) throws Exception {
		File store = new File(folder, name + ".p12");
		// Uses the keytool that belongs to the JVM running the tests, found under java.home.
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process proc = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tnexus", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).start();
		// The merged output is drained before waitFor, so keytool cannot block on a full pipe. A
		// nonzero exit becomes an IOException naming the store.
		proc.getInputStream().readAllBytes();
		if (proc.waitFor() != 0) {
			throw new IOException("keytool failed for " + store);
		}
		return store;
	}

	public static KeyStore loadKeystore(File store) throws Exception {
		return CertificateUtil.loadKeystore(store.getPath(), "PKCS12", PASSWORD);
	}

	public static String thumbprint(KeyStore keyStore) throws Exception {
		// Reads the certificate under alias tnexus, the alias createKeystore gives, so it fits
		// keystores made that way.
		return CertificateUtil.computeCertificateThumbprint(keyStore.getCertificate("tnexus").getEncoded());
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Sends one line to 127.0.0.1:port over TLS with the given SNI and returns the reply line. */
	public static String request(int port, String sni) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// TrustAll accepts any server certificate, since the nexus and the test servers present
		// self-signed keys. No client key is offered.
		context.init(null, new TrustManager[]{new TrustAll()}, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
			// The 15 s read timeout makes readLine throw SocketTimeoutException instead of hanging
			// when no reply comes.
			socket.setSoTimeout(15000);
			SSLParameters parameters = socket.getSSLParameters();
			// The SNI is sent in the handshake through the socket's parameters, and the nexus
			// routes by this name.
			parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
			socket.setSSLParameters(parameters);
			OutputStream out = socket.getOutputStream();
			out.write("hello\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			// Returns the first reply line, or null if the peer closes the connection first.
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	/** A TLS server on a free loopback port that answers every line with its name. */
	public static class TlsServer implements AutoCloseable {
		public final String name;
		private final SSLServerSocket serverSocket;

		public TlsServer(File folder, String name) throws Exception {
			this.name = name;
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(loadKeystore(createKeystore(folder, name)), PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			// Port 0 picks a free port; the backlog is 50, and the socket is bound to the loopback
			// address only.
			serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50,
					InetAddress.getLoopbackAddress());
			Thread acceptor = new Thread(this::serve, "tls-server-" + name);
			// Daemon threads, so neither the acceptor nor its workers keep the JVM alive after the
			// tests.
			acceptor.setDaemon(true);
			acceptor.start();
		}

		public int port() {
			return serverSocket.getLocalPort();
		}

		private void serve() {
			// Ends when close makes accept throw. Each accepted socket gets its own worker thread.
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread worker = new Thread(() -> answer(socket));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}

		private void answer(Socket socket) {
			try (Socket s = socket) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
				// Replies once per line read, flushed by the autoflush writer, until the client
				// closes.
				while (in.readLine() != null) {
					out.println(name);
				}
			} catch (IOException e) {
				// the client went away
			}
		}

		@Override
		public void close() throws IOException {
			serverSocket.close();
		}
	}

	private static class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
