/*
 * Unchecked TnexusException subtype that carries a message and its underlying cause.
 */
package com.vmware.tnexus.error;

public class PeerCertificateError extends TnexusException {
    public PeerCertificateError(String message, Throwable cause) {
        super(message, cause);
    }
}
