/*
 * Immutable set of management and tunnel endpoints, each with an internal and a public address and
 * port. The four management values go to the MgmtEndpointConfiguration parent, and the four tunnel
 * values are kept here. Each with method builds a fresh object through the full constructor,
 * replacing one value and copying the other seven, so callers can chain them to derive a variant
 * without changing the original. Equality and hashing cover all eight values.
 */
package com.vmware.tnexus.client.model.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;

import java.util.Objects;

public class EndpointConfiguration extends MgmtEndpointConfiguration {
    public final String tunnelAddress;
    /**
     * The ports are boxed Integer, so a port key missing from the JSON stays null instead of
     * becoming 0.
     */
    public final Integer tunnelPort;
    public final String tunnelPublicAddress;
    public final Integer tunnelPublicPort;

    @JsonCreator
    public EndpointConfiguration(
            @JsonProperty("mgmtAddress")         String mgmtAddress,
            @JsonProperty("mgmtPort")            Integer mgmtPort,
            @JsonProperty("mgmtPublicAddress")   String mgmtPublicAddress,
            @JsonProperty("mgmtPublicPort")      Integer mgmtPublicPort,
            @JsonProperty("tunnelAddress")       String tunnelAddress,
            @JsonProperty("tunnelPort")          Integer tunnelPort,
            @JsonProperty("tunnelPublicAddress") String tunnelPublicAddress,
            @JsonProperty("tunnelPublicPort")    Integer tunnelPublicPort)
    {
        super(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
        this.tunnelAddress       = tunnelAddress;
        this.tunnelPort          = tunnelPort;
        this.tunnelPublicAddress = tunnelPublicAddress;
        this.tunnelPublicPort    = tunnelPublicPort;
    }

    /**
     * The parameter shadows the field of the same name, so the new value fills the
     * tunnelPublicAddress slot while every other argument reads the current fields. For example,
     * calling this with a new host on an object whose tunnelPublicPort is 443 gives a copy that
     * still holds 443.
     */
    public EndpointConfiguration withTunnelPublicAddress(String tunnelPublicAddress) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    public EndpointConfiguration withTunnelPublicPort(Integer tunnelPublicPort) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    public EndpointConfiguration withTunnelAddress(String tunnelAddress) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    public EndpointConfiguration withTunnelPort(Integer tunnelPort) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    /**
     * Overrides the parent method with a covariant EndpointConfiguration return and rebuilds the
     * whole object, so the four tunnel values carry over into the copy.
     */
    @Override
    public EndpointConfiguration withMgmtAddress(String mgmtAddress) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    @Override
    public EndpointConfiguration withMgmtPort(Integer mgmtPort) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    /**
     * The parameter is named mgmtPublicAddress, so this replaces the management public address and
     * leaves tunnelPublicAddress unchanged.
     */
    @Override
    public EndpointConfiguration withPublicAddress(String mgmtPublicAddress) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    /**
     * As with the address, this sets mgmtPublicPort and copies tunnelPublicPort from the current
     * object.
     */
    @Override
    public EndpointConfiguration withPublicPort(Integer mgmtPublicPort) {
        return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a plain MgmtEndpointConfiguration never equals this subclass,
        // even when the management fields match.
        if (o == null || getClass() != o.getClass()) return false;
        EndpointConfiguration that = (EndpointConfiguration) o;
        return Objects.equals(mgmtAddress, that.mgmtAddress)
                && Objects.equals(mgmtPort, that.mgmtPort)
                && Objects.equals(mgmtPublicAddress, that.mgmtPublicAddress)
                && Objects.equals(mgmtPublicPort, that.mgmtPublicPort)
                && Objects.equals(tunnelAddress, that.tunnelAddress)
                && Objects.equals(tunnelPort, that.tunnelPort)
                && Objects.equals(tunnelPublicAddress, that.tunnelPublicAddress)
                && Objects.equals(tunnelPublicPort, that.tunnelPublicPort);
    }

    @Override public int hashCode() {
        return Objects.hash(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
                tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
    }

    @Override
    public String toString()
    {
        // Prints the four tunnel values first, then appends whatever the parent's toString returns
        // for the management part.
        return "EndpointConfiguration{" + "tunnelAddress='" + tunnelAddress + '\'' +
                ", tunnelPort=" + tunnelPort +
                ", tunnelPublicAddress='" + tunnelPublicAddress + '\'' +
                ", tunnelPublicPort=" + tunnelPublicPort +
                "} " + super.toString();
    }
}
