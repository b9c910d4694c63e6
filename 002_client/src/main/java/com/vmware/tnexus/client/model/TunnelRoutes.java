/*
 * Immutable bundle of routing data read from JSON: a destination group, a set of site names,
 * default destinations, reverse servers and a map of reverse routes keyed by string. The
 * constructor stores each reference as received. equals, hashCode and toString each walk all five
 * fields.
 */
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TunnelRoutes {
    public final DestinationGroup             destinationGroup;
    public final Set<String>                  sites;
    public final List<Destination>            defaultDestination;
    public final List<ReverseServer>          reverseServers;
    public final Map<String, List<String>>    reverseRoutes;

    @JsonCreator
    public TunnelRoutes(
            @JsonProperty("destinationGroup")   DestinationGroup destinationGroup,
            @JsonProperty("sites")              Set<String> sites,
            @JsonProperty("defaultDestination") List<Destination> defaultDestination,
            @JsonProperty("reverseServers")     List<ReverseServer> reverseServers,
            @JsonProperty("reverseRoutes")      Map<String, List<String>> reverseRoutes)
    {
        this.destinationGroup   = destinationGroup;
        this.sites              = sites;
        this.defaultDestination = defaultDestination;
        this.reverseServers = reverseServers;
        this.reverseRoutes      = reverseRoutes;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing with getClass means an instance of a subclass never equals a plain
        // TunnelRoutes.
        if (o == null || getClass() != o.getClass()) return false;
        TunnelRoutes that = (TunnelRoutes) o;
        // Each field goes through Objects.equals, so two null fields count as equal. The lists and
        // the map compare element by element, which reaches Destination.equals for list entries.
        return Objects.equals(destinationGroup, that.destinationGroup)
                && Objects.equals(sites, that.sites)
                && Objects.equals(defaultDestination, that.defaultDestination)
                && Objects.equals(reverseServers, that.reverseServers)
                && Objects.equals(reverseRoutes, that.reverseRoutes);
    }

    @Override
    public int hashCode()
    {
    	// Hashes the same five fields that equals compares, so equal objects give equal hashes; a
    	// null field adds 0 inside Objects.hash.
    	return Objects.hash(destinationGroup, sites,
				defaultDestination, reverseServers, reverseRoutes);
    }

    @Override
    public String toString()
    {
        return "TunnelRoutes{" + "destinationGroup=" + destinationGroup + ", sites=" + sites +
                ", defaultDestination=" + defaultDestination +
                ", reverseServers=" + reverseServers +
                ", reverseRoutes=" + reverseRoutes + '}';
    }
}
