/*
 * Immutable network endpoint that Jackson builds from the JSON keys address, port and userData
 * through the annotated constructor. Equality, hashing and the text form all use those same three
 * fields, so instances compare by value in lists and work as map keys.
 */
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class Destination {
    public final String address;
    public final int port;

    @Since("4.3")
    public final String userData;

    /**
     * A JSON object without "port" gives port 0 because the parameter is a primitive int, while an
     * absent address or userData stays null.
     */
    @JsonCreator
    public Destination(
            @JsonProperty("address")  String address,
            @JsonProperty("port")     int port,
            @JsonProperty("userData") String userData)
    {
        this.address  = address;
        this.port     = port;
        this.userData = userData;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Destination)) return false;
        Destination that = (Destination) o;
        // Objects.equals keeps the string comparisons null-safe, so two destinations that both
        // lack userData still match.
        return port == that.port &&
                Objects.equals(address, that.address) &&
                Objects.equals(userData, that.userData);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(address, port, userData);
    }

    @Override
    public String toString()
    {
        return "Destination{" + "address='" + address + '\'' + ", port=" + port +
                ", userData='" + userData + '\'' + '}';
    }
}
