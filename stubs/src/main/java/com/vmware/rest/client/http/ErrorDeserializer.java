// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.rest.client.http;

import java.io.InputStream;

/**
 * Turns a reply that is not a success into the exception that the client throws.
 */
public interface ErrorDeserializer {
    RuntimeException deserialize(Response<InputStream> response);
}
