/*
 * Builds two TLSv1.2 contexts from one keystore, one key password and one trust manager: one for
 * server-side use and one for client-side use. Both contexts hold the same trust manager instance,
 * so replacing the SHA sets through updateShas affects both at once. peerSha takes an engine whose
 * handshake has verified the peer and computes that peer's leaf thumbprint through
 * CertificateUtil, in the same format the trust manager checks.
 */
package com.vmware.tnexus.ssl;

import com.vmware.tnexus.error.PeerCertificateError;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslContextFactory {
    private static final Logger log = LoggerFactory.getLogger(SslContextFactory.class);

    public static final String PROTOCOL = "TLSv1.2";
    public static final String[] ENABLED_PROTOCOLS = new String[]{PROTOCOL};

    private final SSLContext serverContext;
    private final SSLContext clientContext;
    private final TrustManager trustManager;

    public SslContextFactory(KeyStore ks, String keypass, TrustManager trustManager) {
        // keypass must be non-null. The same char array unlocks the private keys for both
        // contexts.
        char[] keypassword = keypass.toCharArray();
        this.trustManager = trustManager;
        serverContext = buildSslContext(ks, keypassword, trustManager);
        clientContext = buildSslContext(ks, keypassword, trustManager);
    }

    public void updateShas(Set<String> clientShas, Set<String> serverShas) {
        // instanceof is false for null, so a missing or foreign trust manager is logged and left
        // unchanged instead of throwing.
        if (!(trustManager instanceof SslTrustManager)) {
            log.error("cannot update SHAs for trustmanager of type: " +
                    (trustManager == null ? null : trustManager.getClass().getName()));
            return;
        }
        SslTrustManager sslTrustManager = (SslTrustManager)trustManager;
        sslTrustManager.updateShas(clientShas, serverShas);
    }

    protected SSLContext buildSslContext(KeyStore ks, char[] keypass, TrustManager trustManager) {
        // Uses the JVM's configured key manager algorithm and falls back to SunX509 when the
        // security property is unset.
        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = "SunX509";
        }
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(ks, keypass);

            SSLContext ctx = SSLContext.getInstance(PROTOCOL);
            // Passing null as the SecureRandom lets the provider choose its default randomness
            // source.
            ctx.init(kmf.getKeyManagers(), new TrustManager[]{trustManager}, null);
            return ctx;
        } catch (Exception e) {
            // Any setup failure, such as an unknown algorithm or a wrong key password, is rethrown
            // as an unchecked Error.
            throw new Error(
                    "Failed to initialize the server-side SSLContext", e);
        }
    }

    public SSLContext getServerContext() {
        return serverContext;
    }

    public SSLContext getClientContext() {
        return clientContext;
    }

    public static String peerSha(SSLEngine sslEngine) {
        try {
            // Index 0 is the peer's own certificate. The call throws SSLPeerUnverifiedException
            // when the session has no verified peer.
            Certificate clientCert = sslEngine.getSession().getPeerCertificates()[0];
            return CertificateUtil.computeCertificateThumbprint(clientCert.getEncoded());
        } catch (SSLPeerUnverifiedException|CertificateEncodingException|NoSuchAlgorithmException e) {
            throw new PeerCertificateError("Unable to determine the peer certificate!", e);
        }
    }
}
