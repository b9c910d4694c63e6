/*
 * Carries one label's forward routes as Jackson reads them. RoutingTable.replace drops every route
 * that has this label, then puts each entry back as a RoundRobinDestination under the same label.
 */
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Used with admin API for replacing a labeled destinationGroup
 */
public class DestinationGroup {
    public final String label;
    /**
     * Keys are SNI names. An empty map leaves the label with no forward routes after replace.
     */
    public final Map<String, List<Destination>> destinations;

    @JsonCreator
    public DestinationGroup(@JsonProperty("label") String label,
                            @JsonProperty("destinations") Map<String, List<Destination>> destinations) {
        this.label = label;
        this.destinations = destinations;
    }

    @Override
    public String toString() {
        return "DestinationGroup{" +
                "label='" + label + '\'' +
                ", destinations=" + destinations +
                '}';
    }
}
