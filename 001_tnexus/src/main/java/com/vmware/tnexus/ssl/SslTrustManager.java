/*
 * Trusts a peer only when the SHA-512 thumbprint of its first certificate appears in a configured
 * set. Peers acting as clients and peers acting as servers each have their own set. Both sets sit
 * together in one holder behind a volatile field, so updateShas replaces them together. A
 * concurrent check then sees either the old pair or the new pair, never a mix.
 */
package com.vmware.tnexus.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public class SslTrustManager implements X509TrustManager {

    protected volatile Shas shas;

    public SslTrustManager(Set<String> clientShas, Set<String> serverShas) {
        updateShas(clientShas, serverShas);
    }

    public void updateShas(Set<String> clientShas, Set<String> serverShas) {
        shas = new Shas(clientShas, serverShas);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkCertificate(false, chain[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkCertificate(true, chain[0]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises no accepted issuers, because trust here rests on thumbprints rather than on
        // certificate authorities.
        return new X509Certificate[0];
    }

    protected void checkCertificate(boolean isServer, X509Certificate cert) throws CertificateException {
        // The volatile field is read once, so the chosen set comes from a single snapshot. A null
        // set would make contains throw NullPointerException instead of CertificateException.
        Set<String> shas = isServer ? this.shas.server : this.shas.client;
        String sha;
        try {
            sha = CertificateUtil.computeCertificateThumbprint(cert.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException("Could not compute " + (isServer ? "server" : "client") + " SHA", e);
        }

        if (!shas.contains(sha)) {
            throw new CertificateException("Unrecognized " + (isServer ? "server" : "client") + " SHA: " + sha, null);
        }
    }

    protected static class Shas {

        protected final Set<String> client;
        protected final Set<String> server;

        public Shas(Set<String> client, Set<String> server) {
            this.client = client;
            this.server = server;
        }
    }
}
