// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.rest.client.http;

import java.io.InputStream;

public interface SuccessChecker {
    boolean isSuccess(Response<InputStream> response);
}
