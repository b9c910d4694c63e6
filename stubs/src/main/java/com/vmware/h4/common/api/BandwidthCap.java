// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BandwidthCap {
    public final long cap;
    public final String nic;

    @JsonCreator
    public BandwidthCap(@JsonProperty("cap") long cap, @JsonProperty("nic") String nic) {
        this.cap = cap;
        this.nic = nic;
    }
}
