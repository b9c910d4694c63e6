// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.h4.common.api;

public class TunnelHealthInfo {
}
