// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.rest.client;

import java.util.List;
import java.util.Map;

/**
 * Supplies the headers of a request; every call returns a new map that the caller may change.
 */
public interface HeadersSupplier {
    Map<String, List<String>> get();
}
