/*
 * Destination variant that carries a list of SHA strings instead of user data. The constructor
 * always passes null as userData to the parent, so the inherited field is null on every instance.
 * toString shortens the list through ShaUtil.abbreviateShas.
 */
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.tnexus.util.ShaUtil;

import java.util.List;

public class ReverseServer extends Destination {
    public final List<String> shas;

    @JsonCreator
    public ReverseServer(
            @JsonProperty("address")  String address,
            @JsonProperty("port")     int port,
            @JsonProperty("shas") List<String> shas)
    {
        super(address, port, null);
        this.shas = shas;
    }

    @Override
    public String toString()
    {
        return "ReverseServer{" + "address='" + address + '\'' + ", port=" + port +
                ", userData='" + userData + '\'' +
                ", sha='" + ShaUtil.abbreviateShas(shas) + '\'' +
                '}';
    }
}
