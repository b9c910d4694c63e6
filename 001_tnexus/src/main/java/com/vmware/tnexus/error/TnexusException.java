package com.vmware.tnexus.error;

/**
 * Base {@link RuntimeException} for the exceptions raised by the client.
 */
public class TnexusException extends RuntimeException {
    /**
     * Both message and cause go to RuntimeException unchanged.
     */
    public TnexusException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
