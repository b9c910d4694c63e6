package com.vmware.tnexus.model;

import io.netty.channel.Channel;

import java.util.StringJoiner;

/**
 * A destination reached over a reverse transport channel of a client
 */
public class ReverseDestination extends Destination {
    /**
     * Null when no live transport was available for the client.
     */
    public final Channel transportChannel;

    // Note: clientId stored in "address" field here...
    public ReverseDestination(String clientId, Channel transportChannel) {
        // The port -42 marks a reverse destination, and userData is always null here.
        super(clientId, -42, null);
        this.transportChannel = transportChannel;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ReverseDestination.class.getSimpleName() + "[", "]")
                .add("client='" + address + "'")
                .toString();
    }
}
