/*
 * Hands out the destinations for one label in rotation. An atomic counter gives concurrent callers
 * successive indexes.
 */
package com.vmware.tnexus.persistence;

import com.vmware.tnexus.model.Destination;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinDestination
{
    public final String label;
    public final List<Destination> destinations;
    protected final AtomicInteger roundRobin = new AtomicInteger();
    protected final int count;

    public RoundRobinDestination(String label,
                                 List<Destination> destinations)
    {
        this.label = label;
        this.destinations = destinations;
        // The size is read once here and a size of zero is rejected, so the modulo in get never
        // divides by zero.
        this.count = destinations.size();
        if (count == 0)
        {
            throw new IllegalArgumentException("At least one destination required!");
        }
    }


    /**
     * The counter is incremented before it is used, so with three destinations the first calls
     * return indexes 1, 2, 0, 1.
     */
    public Destination get()
    {
        // floorMod keeps the index valid once the counter wraps around to negative values
        return destinations.get(Math.floorMod(roundRobin.incrementAndGet(), count));
    }


    @Override
    public String toString()
    {
        return "RoundRobinDestination{" +
               "label='" + label + '\'' +
               ", destinations=" + destinations +
               ", roundRobin=" + roundRobin +
               '}';
    }
}
