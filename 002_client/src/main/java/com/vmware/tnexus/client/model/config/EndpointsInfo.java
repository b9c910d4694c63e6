/*
 * Pairs two EndpointConfiguration objects, one configured and one effective, which Jackson reads
 * from JSON under those keys. equals and hashCode cover both sides, so two instances match only
 * when all eight endpoint values agree on each side.
 */
package com.vmware.tnexus.client.model.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Holds both the configured and the effective endpoint configuration.
 */
public class EndpointsInfo {
    public final EndpointConfiguration configured;
    public final EndpointConfiguration effective;

    @JsonCreator
    public EndpointsInfo(@JsonProperty("configured") EndpointConfiguration configured,
            @JsonProperty("effective") EndpointConfiguration effective) {
        this.configured = configured;
        this.effective = effective;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EndpointsInfo that = (EndpointsInfo) o;
        // Equality delegates to EndpointConfiguration, which compares all its fields.
        return Objects.equals(configured, that.configured)
                && Objects.equals(effective, that.effective);
    }

    @Override public int hashCode() {
        // Either side may be null; Objects.hash and Objects.equals treat null as an ordinary
        // value, so an instance without an effective configuration still hashes and compares
        // without throwing.
        return Objects.hash(configured, effective);
    }

    @Override
    public String toString()
    {
        return "EndpointsInfo{" + "configured=" + configured + ", effective=" + effective + '}';
    }
}
