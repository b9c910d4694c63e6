/*
 * Unchecked TnexusException subtype built from a message and the underlying cause.
 */
package com.vmware.tnexus.error;

public class PersistenceException extends TnexusException {
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
