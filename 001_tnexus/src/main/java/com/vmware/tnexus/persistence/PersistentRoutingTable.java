/*
 * Keeps a routing table that is mirrored to disk. The constructor seeds the table from the
 * Persister's stored files. Each overridden mutator applies its change through RoutingTable first
 * and then writes the whole resulting table back, so the disk copy follows every change. If that
 * write fails, the exception from Persister.save is raised after the in-memory change has already
 * taken effect.
 */
package com.vmware.tnexus.persistence;

import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.model.DestinationGroup;
import com.vmware.tnexus.model.ReverseServer;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.model.Table;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentRoutingTable extends RoutingTable
{
    protected final Persister persister;

    public PersistentRoutingTable(Persister persister)
        throws IOException
    {
        this(persister, false);
    }


    /**
     * With ignoreLoadErrors true, an unreadable store gives the Persister's default table instead
     * of an IOException.
     */
    public PersistentRoutingTable(Persister persister, boolean ignoreLoadErrors)
        throws IOException
    {
        super(persister.load(ignoreLoadErrors));
        this.persister = persister;
    }


    @Override
    public void put(String serverName, String label, Destination... destination)
    {
        super.put(serverName, label, destination);
        save();
    }


    @Override
    public void remove(String serverName)
    {
        super.remove(serverName);
        save();
    }


    @Override
    public void replace(Table table)
    {
        super.replace(table);
        save();
    }


    @Override
    public void setDefaultDestination(List<Destination> defaultDestination)
    {
        super.setDefaultDestination(defaultDestination);
        save();
    }

    @Override
    public void replace(DestinationGroup destinationGroup,
                        List<ReverseServer> reverseServers,
                        Map<String, List<String>> reverseRoutes)
    {
        super.replace(destinationGroup, reverseServers, reverseRoutes);
        save();
    }

    @Override
    public void retainLabels(Set<String> labels)
    {
        super.retainLabels(labels);
        save();
    }


    /**
     * Writes a snapshot of the full current table, not only the change just made.
     */
    protected void save()
    {
        persister.save(getTable());
    }
}
