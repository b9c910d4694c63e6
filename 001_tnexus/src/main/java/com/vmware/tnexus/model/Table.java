/*
 * Top-level routing configuration: the default destinations used for null or unknown SNI names,
 * plus RoutingRules keyed by label. RoutingTable.replaceImpl consumes a Table, and getTable
 * produces one as a snapshot.
 */
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Routing rules may have different label, meant to keep logical groups of routes
 * from interfering with one another
 */
public class Table {
    public final List<Destination> defaultDestination;
    /**
     * Keys are labels. replace(DestinationGroup, ...) and retainLabels act on these same labels.
     */
    public final Map<String, RoutingRules> routingRules;

    @JsonCreator
    public Table(@JsonProperty("defaultDestination") List<Destination> defaultDestination,
                 @JsonProperty("routingRules") Map<String, RoutingRules> routingRules) {
        this.defaultDestination = defaultDestination;
        this.routingRules = routingRules;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", Table.class.getSimpleName() + "[", "]")
                .add("defaultDestination=" + defaultDestination)
                .add("routingRules=" + routingRules)
                .toString();
    }
}
