/*
 * Computes SHA-512 certificate thumbprints as colon-separated uppercase hex and loads keystores
 * from files. The trust manager compares peers against this thumbprint format.
 */
package com.vmware.tnexus.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class CertificateUtil {

    private static final String HEX = "0123456789ABCDEF";
    public static final String MD_ALGO = "SHA-512";

    /**
     * Hashes the raw encoded bytes into 64 digest bytes and writes each byte as two hex digits,
     * with colons between bytes. For example, bytes 0x0A,0xFF give "0A:FF", and a full result is
     * 191 characters long.
     */
    public static String computeCertificateThumbprint(byte[] cert) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(MD_ALGO);
        byte[] digest = md.digest(cert);

        StringBuilder thumbprint = new StringBuilder();
        int len = digest.length;
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                thumbprint.append(':');
            }
            byte b = digest[i];
            // Masking before the shift keeps the sign extension of a negative byte out of the
            // index. For 0xAB, (b & 0xF0) >> 4 is 10, which gives 'A'.
            thumbprint.append(HEX.charAt((b & 0xF0) >> 4));
            thumbprint.append(HEX.charAt(b & 0x0F));
        }
        return thumbprint.toString();
    }

    public static KeyStore loadKeystore(String path, String type, String pass)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {

        KeyStore keyStore = KeyStore.getInstance(type);
        InputStream is = new FileInputStream(path);
        try {
            // A null or blank password loads the store without one. The finally block closes the
            // stream even when loading throws.
            keyStore.load(is, pass != null && !pass.trim().equals("") ? pass.toCharArray() : null);
        } finally {
            is.close();
        }
        return keyStore;
    }
}
