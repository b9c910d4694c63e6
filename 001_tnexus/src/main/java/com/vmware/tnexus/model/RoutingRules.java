/*
 * Bundles one label's routing: forward SNI routes, reverse mappings and the reverse servers to
 * connect to. RoutingTable.replaceImpl flattens each of these into live state, and getTable
 * rebuilds them with HashMap and ArrayList fields that it fills in place.
 */
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class RoutingRules {
    public final Map<String, List<Destination>> forwardDestinations;
    /**
     * The key is a client SHA and the value lists the SNI names its transports serve. replaceImpl
     * throws if an SNI name repeats anywhere in the table.
     */
    public final Map<String, List<String>> reverseDestinations;
    public final List<ReverseServer> reverseServers;

    @JsonCreator
    public RoutingRules(@JsonProperty("forwardDestinations") Map<String, List<Destination>> forwardDestinations,
                        @JsonProperty("reverseDestinations") Map<String, List<String>> reverseDestinations,
                        @JsonProperty("reverseServers") List<ReverseServer> reverseServers) {
        this.forwardDestinations = forwardDestinations;
        this.reverseDestinations = reverseDestinations;
        this.reverseServers = reverseServers;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", RoutingRules.class.getSimpleName() + "[", "]")
                .add("forwardDestinations=" + forwardDestinations)
                .add("reverseDestinations=" + reverseDestinations)
                .add("reverseServers=" + reverseServers)
                .toString();
    }
}
