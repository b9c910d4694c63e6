/*
 * Holds one proxy target as an immutable address, port and userData triple that Jackson builds
 * through the annotated constructor. RoutingTable wraps lists of these in RoundRobinDestination
 * per SNI name, and subclasses reuse the same fields for reverse clients and reverse servers.
 */
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Each route can proxy to multiple destination servers (using round-robin) over forward connections,
 * or multiple reverse servers over reverse connections.
 */
public class Destination {
    public final String address;
    public final int port;
    public final String userData;

    @JsonCreator
    public Destination(@JsonProperty("address") String address,
                       @JsonProperty("port") int port,
                       @JsonProperty("userData") String userData) {
        this.address = address;
        this.port = port;
        this.userData = userData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a ReverseDestination or ReverseServer never
        // equals a plain Destination that has the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        Destination that = (Destination) o;
        return port == that.port &&
                Objects.equals(address, that.address) &&
                Objects.equals(userData, that.userData);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so the two stay consistent in
        // hash-based collections.
        return Objects.hash(address, port, userData);
    }

    @Override
    public String toString() {
        return "Destination{" +
                "address='" + address + '\'' +
                ", port=" + port +
                ", userData='" + userData + '\'' +
                '}';
    }
}
