// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.h4.common.task;

public class H4TaskResultHelper {
    private static final H4TaskResultHelper DEFAULT = new H4TaskResultHelper();

    public static H4TaskResultHelper defaultInstance() {
        return DEFAULT;
    }
}
