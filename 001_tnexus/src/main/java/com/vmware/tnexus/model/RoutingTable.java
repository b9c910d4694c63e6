package com.vmware.tnexus.model;

import com.vmware.tnexus.Const;
import com.vmware.tnexus.persistence.RoundRobinDestination;
import com.vmware.tnexus.util.IpAuthorizer;
import com.vmware.tnexus.util.ShaUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Routing Table decides how to forward incoming requests to their destinations,
 * based on an exact match of the SNI name. Includes support for round-robin destinations and reverse connections.
 *
 * Routing Table also handles Reverse Servers, which are used to match incoming reverse requests to a route that
 * will handle those requests.
 */
public class RoutingTable {
    private static final Logger log = LoggerFactory.getLogger(RoutingTable.class);
    public static final String DEFAULT_DESTINATION_GROUP = "";

    /**
     * Five zero bytes sent as a keep-alive over idle reverse transports.
     */
    public static final byte[] PONG = new byte[]{0, 0, 0, 0, 0};

    /**
     * Keyed by SNI name; each entry carries the label of the group that owns it.
     */
    protected final ConcurrentHashMap<String, RoundRobinDestination> routes = new ConcurrentHashMap<>();

    // clientId, transportChannel
    protected final ConcurrentHashMap<String, Queue<ReverseDestination>> reverseTransports = new ConcurrentHashMap<>();
    /**
     * Counts sweeps per client so health checks go out only on every second call.
     */
    protected final AtomicLong healthCheckAttempts = new AtomicLong(0);    // Number of health check attempts reverse transports

    // serverSha, transportChannel
    protected final ConcurrentHashMap<String, Queue<Channel>> outgoingTransports = new ConcurrentHashMap<>();

    // sni name, reverse mapping to client sha
    protected final ConcurrentHashMap<String, InternalReverseMap> reverseMap = new ConcurrentHashMap<>();

    // Destinations used when SNI/SSL names are null or unknown
    public volatile RoundRobinDestination defaultDestination;

    // Servers we connect to reversely
    public volatile List<InternalReverseServer> reverseServers = Collections.emptyList();
    /**
     * Set once a transport is handed out, so the idle timer leaves it open.
     */
    public static AttributeKey<Boolean> IS_CONSUMED_KEY = AttributeKey.newInstance("isConsumed");

    /**
     * Three minutes: 60,000 ms times 3.
     */
    public static final long TRANSPORT_IDLE_TIMEOUT = 60_000L * 3;

    /**
     * Null or empty means access checks allow every address.
     */
    protected volatile List<IpAuthorizer.Rule> forwardAccessRules = null;
    protected volatile List<IpAuthorizer.Rule> reverseAccessRules = null;

    public RoutingTable(List<Destination> defaultDestination) {
        setDefaultDestination(defaultDestination);
    }

    public RoutingTable(Table table) {
        replaceImpl(table);
    }

    /**
     * @param serverName
     * @return destination
     */
    public Destination getRoute(String serverName) {
        // This name is checked before null, so it never falls through to the default route.
        if (Const.REVERSE_SNI.equals(serverName)) {
            // Reserved name of reverse transports is never routed
            return null;
        } else if (serverName == null) {
            log.warn("Null serverName, using default destination route.");
            // Throws if no default destination was ever set.
            return defaultDestination.get();
        }

        RoundRobinDestination destination = routes.get(serverName);
        if (destination != null) {
            Destination result = destination.get();
            log.trace("Forwarding to destination: {}", result);
            return result;
        }

        // Forward requests to the correct client transport
        //
        // Note: the rest of the methods on this class differentiate labels, but we cannot do so here.
        //       Therefore, you need to be careful to maintain route uniqueness across labels.
        InternalReverseMap revMap = reverseMap.get(serverName);
        // Forward routes take precedence over reverse routes for the same SNI name.
        if (revMap != null) {
            String reverseClientId = revMap.clientSha;

            // Loops past dead transports; each inactive one has already been popped and is
            // dropped.
            while (true) {
                ReverseDestination revDestination = popReverseTransport(reverseClientId);
                if (revDestination != null) {
                    if (revDestination.transportChannel.isActive()) {
                        // Mark the transport as consumed, so we don't kill it later
                        revDestination.transportChannel.attr(IS_CONSUMED_KEY).set(true);
                        // Marked consumed before returning so the scheduled idle check does not
                        // close it.
                        return revDestination;
                    } else if (log.isDebugEnabled()) {
                        // transport is inactive, so diagnose before destroying
                        log.debug("Inactive reverse transport local {} remote {}", revDestination.transportChannel.localAddress(), revDestination.transportChannel.remoteAddress());
                    }
                } else {
                    // No transport available: return a reverse destination without a channel
                    return new ReverseDestination(reverseClientId, null);
                }
            }
        }

        log.warn("Unknown serverName: {}, using default destination route.", serverName);
        return defaultDestination.get();
    }

    /**
     * @return Snapshot of the current routing configuration
     */
    public Table getTable() {
        // Groups every route, reverse mapping and reverse server back under its label; the default
        // destination lives outside any label.
        Map<String, RoutingRules> rules = new HashMap<>();
        for (Map.Entry<String, RoundRobinDestination> entry : routes.entrySet()) {
            String sni = entry.getKey();
            String label = entry.getValue().label;
            RoutingRules group = rules.get(label);
            if (group == null) {
                group = new RoutingRules(new HashMap<>(), new HashMap<>(), new ArrayList<>());
                rules.put(label, group);
            }
            group.forwardDestinations.put(sni, entry.getValue().destinations);
        }

        for (InternalReverseMap revMap : reverseMap.values()) {
            RoutingRules group = rules.get(revMap.label);
            if (group == null) {
                group = new RoutingRules(new HashMap<>(), new HashMap<>(), new ArrayList<>());
                rules.put(revMap.label, group);
            }
            // Several SNI names may map to one client SHA, so their names are collected into one
            // list.
            if (group.reverseDestinations.get(revMap.clientSha) == null) {
                group.reverseDestinations.put(revMap.clientSha, new ArrayList<>());
            }
            group.reverseDestinations.get(revMap.clientSha).add(revMap.sniName);
        }

        for (InternalReverseServer revServer : reverseServers) {
            RoutingRules group = rules.get(revServer.label);
            if (group == null) {
                group = new RoutingRules(new HashMap<>(), new HashMap<>(), new ArrayList<>());
                rules.put(revServer.label, group);
            }
            group.reverseServers.add(new ReverseServer(revServer.address, revServer.port, revServer.shas));
        }
        // Throws if no default destination was ever set.
        return new Table(defaultDestination.destinations, rules);
    }

    public void put(String serverName, String label, Destination... destination) {
        // Replaces any existing route for this name, even one of another label.
        routes.put(serverName, new RoundRobinDestination(label, Arrays.asList(destination)));
    }

    public void remove(String serverName) {
        routes.remove(serverName);
    }

    public void replace(Table table) {
        replaceImpl(table);
    }

    protected void replaceImpl(Table table) {
        // Built off to the side first so the live map is empty only between clear and putAll.
        Map<String, RoundRobinDestination> newTable = new HashMap<>();

        for (Map.Entry<String, RoutingRules> entry : table.routingRules.entrySet()) {
            String label = entry.getKey();
            RoutingRules destinationGroup = entry.getValue();

            for (Map.Entry<String, List<Destination>> groupEntry : destinationGroup.forwardDestinations.entrySet()) {
                newTable.put(groupEntry.getKey(), new RoundRobinDestination(label, groupEntry.getValue()));
            }
        }

        // toMap throws on a duplicate SNI name across labels or clients, before any live state is
        // touched.
        Map<String, InternalReverseMap> newReverseMap = table.routingRules.entrySet().stream()
                .flatMap(entry ->
                        entry.getValue().reverseDestinations.entrySet().stream()
                                .flatMap(rev -> rev.getValue().stream().map(sniName -> new InternalReverseMap(entry.getKey(), rev.getKey(), sniName)))
                )
                .collect(Collectors.toMap(InternalReverseMap::getSniName, Function.identity()));

        // Readers between these two calls may briefly see no routes and fall to the default.
        routes.clear();
        routes.putAll(newTable);

        defaultDestination = new RoundRobinDestination(DEFAULT_DESTINATION_GROUP, table.defaultDestination);

        // Each reverse server is tagged with its group label so per-label replacement can find it.
        reverseServers = table.routingRules.entrySet().stream()
                .flatMap(entry ->
                        entry.getValue().reverseServers.stream()
                                .map(srv -> new InternalReverseServer(srv.address, srv.port, srv.shas, entry.getKey()))
                )
                .collect(Collectors.toList());

        // Like the routes, cleared then refilled; lookups in between fall through to the default.
        this.reverseMap.clear();
        this.reverseMap.putAll(newReverseMap);
    }

    /**
     * Replace only the data specific to one destination group (by label)
     * e.g. destination group mapping can be updated without affecting other groups
     *
     * @param destinationGroup
     * @param reverseServers
     * @param reverseRoutes
     */
    public void replace(DestinationGroup destinationGroup, List<ReverseServer> reverseServers, Map<String, List<String>> reverseRoutes) {
        // Only routes of this label are dropped; a new SNI already used by another label
        // overwrites that route.
        routes.entrySet().removeIf(entry -> entry.getValue().label.equals(destinationGroup.label));
        for (Map.Entry<String, List<Destination>> newEntry : destinationGroup.destinations.entrySet()) {
            routes.put(newEntry.getKey(), new RoundRobinDestination(destinationGroup.label, newEntry.getValue()));
        }

        // Builds a fresh list and swaps it in, so readers of the volatile field never see a
        // half-built list.
        List<InternalReverseServer> updatedRevServers = new ArrayList<>(this.reverseServers.stream()
                .filter(server -> !server.label.equals(destinationGroup.label))
                .collect(Collectors.toList()));
        for (ReverseServer srv : reverseServers) {
            updatedRevServers.add(new InternalReverseServer(srv.address, srv.port, srv.shas, destinationGroup.label));
        }
        this.reverseServers = updatedRevServers;

        // An SNI name listed by another label is taken over by this one.
        reverseMap.entrySet().removeIf(entry -> entry.getValue().label.equals(destinationGroup.label));
        for (Map.Entry<String, List<String>> newEntry : reverseRoutes.entrySet()) {
            for (String sni : newEntry.getValue()) {
                reverseMap.put(sni, new InternalReverseMap(destinationGroup.label, newEntry.getKey(), sni));
            }
        }
    }

    /**
     * Remove all destination groups not in this list
     *
     * @param labels
     */
    public void retainLabels(Set<String> labels) {
        // Removal through the iterator is allowed on ConcurrentHashMap views.
        Iterator<Map.Entry<String, RoundRobinDestination>> it = routes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RoundRobinDestination> entry = it.next();
            if (!labels.contains(entry.getValue().label)) {
                it.remove();
            }
        }

        Iterator<InternalReverseMap> reverseMapIt = reverseMap.values().iterator();
        while (reverseMapIt.hasNext()) {
            InternalReverseMap revMap = reverseMapIt.next();
            if (!labels.contains(revMap.label)) {
                reverseMapIt.remove();
            }
        }

        // Builds a fresh list and swaps it in, so readers of the volatile field never see it change.
        reverseServers = reverseServers.stream()
                .filter(reverseServer -> labels.contains(reverseServer.label))
                .collect(Collectors.toList());
    }

    public void setDefaultDestination(List<Destination> defaultDestination) {
        this.defaultDestination = new RoundRobinDestination(DEFAULT_DESTINATION_GROUP, defaultDestination);
    }

    /**
     * Push a reverse transport associated with the given client ID.
     *
     * @param clientId
     * @param reverseTransport
     */
    public void pushReverseTransport(String clientId, Channel reverseTransport) {
        // Null client IDs are dropped and the channel is left without an idle timer.
        if (clientId == null) {
            log.warn("Null clientSha for channel local {} remote {}", reverseTransport.localAddress(), reverseTransport.remoteAddress());
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Transport connection ready from {}, sha {}", reverseTransport.remoteAddress(), ShaUtil.abbreviate(clientId));
        }

        ReverseDestination reverseDestination = new ReverseDestination(clientId, reverseTransport);

        // Close the server transport connection if no request comes in over an idle timeout
        reverseTransport.eventLoop().schedule(() -> {
            // Make sure this transport has been used, otherwise kill it
            if (!reverseTransport.hasAttr(IS_CONSUMED_KEY)) {
                log.trace("Transport was NOT consumed within the timeout: isActive {}, isOpen {}, local {}, remote {}",
                        reverseTransport.isActive(), reverseTransport.isOpen(), reverseTransport.localAddress(), reverseTransport.remoteAddress());
                reverseTransport.close();
            } else {
                log.trace("Transport was consumed within the timeout: local {}, remote {}", reverseTransport.localAddress(), reverseTransport.remoteAddress());
            }
        }, TRANSPORT_IDLE_TIMEOUT, TimeUnit.MILLISECONDS);

        // compute keeps the create-or-append atomic per client, racing with pops and sweeps.
        reverseTransports.compute(clientId, (key, queue) -> {
            if (queue == null) {
                Queue<ReverseDestination> result = new ConcurrentLinkedDeque<>();
                result.add(reverseDestination);
                return result;
            }
            queue.add(reverseDestination);
            return queue;
        });

        if (log.isDebugEnabled()) {
            Queue<ReverseDestination> queue = reverseTransports.get(clientId);
            log.debug("Pushed transport connection queue for client {}: {}", ShaUtil.abbreviate(clientId), queue == null ? null : queue.size());
            if (log.isTraceEnabled()) {
                traceQueue(clientId, queue);
            }
        }
    }

    protected void traceQueue(String clientId, Queue<ReverseDestination> queue) {
        for (ReverseDestination destination : queue) {
            log.trace("Transport connection queue for client {}: local {}, remote {}", ShaUtil.abbreviate(clientId), destination.transportChannel.localAddress(), destination.transportChannel.remoteAddress());
        }
    }

    /**
     * Scans all reverse transports and forgets the dead ones.
     */
    public void forgetDeadTransports() {
        try {
            // Each client is handled inside compute, so sweeps and pushes for one client do not
            // interleave.
            for (String clientId : reverseTransports.keySet()) {
                forgetDeadTransports(clientId);
            }
        } catch (Exception e) {
            log.warn("Could not scan reverse transport for dead channels", e);
        }
    }

    protected void forgetDeadTransports(String clientId) {
        // Health checks are sent on every other call
        boolean healthCheckNow = healthCheckAttempts.incrementAndGet() % 2 == 0;

        reverseTransports.compute(clientId, (key, queue) -> {
            if (queue == null || queue.isEmpty()) {
                return null;
            }

            boolean foundDeadTransports = false;

            Iterator<ReverseDestination> it = queue.iterator();
            while (it.hasNext()) {
                ReverseDestination dest = it.next();
                // Dead channels are removed; only live ones get a health check.
                if (!dest.transportChannel.isOpen() || !dest.transportChannel.isActive()) {
                    foundDeadTransports = true;
                    it.remove();
                    if (log.isDebugEnabled()) {
                        log.debug("Transport channel is dead for id {}, local: {}, remote: {}", ShaUtil.abbreviate(dest.address), dest.transportChannel.localAddress(), dest.transportChannel.remoteAddress());
                    }
                } else if (healthCheckNow) {
                    sendHealthCheck(dest.transportChannel);
                }
            }

            if (log.isTraceEnabled()) {
                if (foundDeadTransports) {
                    traceQueue(clientId, queue);
                } else {
                    log.trace("No dead transports for client: {}", ShaUtil.abbreviate(clientId));
                }
            }

            // An emptied queue is removed so stats omit clients with no transports.
            return queue.isEmpty() ? null : queue;
        });
    }

    /**
     * Sends a PONG keep-alive over the transport
     *
     * @param transport
     */
    protected void sendHealthCheck(Channel transport) {
        ByteBuf pong = transport.alloc().buffer(PONG.length);
        pong.writeBytes(PONG);
        transport.writeAndFlush(pong).addListener(f -> {
            if (f.isSuccess()) {
                if (log.isTraceEnabled()) {
                    log.trace("Successfully sent reverse pong to local: {}, remote: {}", transport.localAddress(), transport.remoteAddress());
                }
            } else if (log.isDebugEnabled()) {
                log.debug("Unable to send reverse pong to local: " + transport.localAddress() + ", remote: " + transport.remoteAddress(), f.cause());
            }
        });
    }

    /**
     * Fetch the next transport connection for this client
     *
     * @param clientId
     * @return transportChannel
     */
    protected ReverseDestination popReverseTransport(String clientId) {
        final ReverseDestination[] result = {null};
        // Pops under compute so two requests never take the same transport.
        reverseTransports.compute(clientId, (key, queue) -> {
            if (queue == null || queue.isEmpty()) {
                return null;
            }
            result[0] = queue.remove();
            // Removing the empty queue keeps later pushes on the create path.
            return queue.isEmpty() ? null : queue;
        });

        if (log.isDebugEnabled()) {
            Queue<ReverseDestination> queue = reverseTransports.get(clientId);
            log.debug("Popped transport connection queue for client {}: {}", ShaUtil.abbreviate(clientId), queue == null ? null : queue.size());
        }

        return result[0];
    }

    /**
     * Return a stats map of how many reverse transports each client has available.
     * Clients with 0 connections are omitted.
     *
     * @return Map of clientId to number of available reverse connects
     */
    public Map<String, Integer> reverseTransportStats() {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Queue<ReverseDestination>> entry : reverseTransports.entrySet()) {
            result.put(entry.getKey(), entry.getValue().size());
        }
        return result;
    }

    public void pushOutgoingTransport(String serverSha, Channel channel) {
        outgoingTransports.compute(serverSha, (key, queue) -> {
            if (queue == null) {
                Queue<Channel> result = new ConcurrentLinkedDeque<>();
                result.add(channel);
                return result;
            }
            queue.add(channel);
            return queue;
        });

        if (log.isDebugEnabled()) {
            Queue<Channel> queue = outgoingTransports.get(serverSha);
            log.debug("Pushed outgoing transport for server {}: {}", ShaUtil.abbreviate(serverSha), queue == null ? null : queue.size());
        }
    }

    /**
     * When nothing is stored, a fresh unregistered queue is returned; adding to it has no effect
     * on the table.
     */
    public Queue<Channel> getOutgoingTransports(String serverSha) {
        Queue<Channel> queue = outgoingTransports.get(serverSha);
        if (queue == null) {
            return new ConcurrentLinkedDeque<>();
        } else {
            return queue;
        }
    }

    public int currentOutgoingTransports(String serverSha) {
        Queue<Channel> queue = outgoingTransports.get(serverSha);
        return queue == null ? 0 : queue.size();
    }

    public Set<String> clientShas() {
        return reverseMap.values().stream().map(rs -> rs.clientSha).collect(Collectors.toSet());
    }

    public Set<String> serverShas() {
        return reverseServers.stream().flatMap(rs -> rs.shas.stream()).collect(Collectors.toSet());
    }

    /**
     * Parse simple IP rules in the form defined by IpAuthorizer
     *
     * @param rules
     */
    public void setForwardAccess(String rules) {
        forwardAccessRules = IpAuthorizer.parseRules(rules);
    }

    /**
     * Parse simple IP rules in the form defined by IpAuthorizer
     * Rules determine whether we accept the request
     *
     * @param rules
     */
    public void setReverseAccess(String rules) {
        reverseAccessRules = IpAuthorizer.parseRules(rules);
    }

    public boolean validateForwardAccess(SocketAddress address) {
        return validateAccess(address, forwardAccessRules);
    }

    public boolean validateReverseAccess(SocketAddress address) {
        return validateAccess(address, reverseAccessRules);
    }

    /**
     * Either accept all traffic, or reject unauthorized IPs
     *
     * @param address
     * @param rules
     * @return true if allowed
     */
    protected boolean validateAccess(SocketAddress address, List<IpAuthorizer.Rule> rules) {
        // Non-inet addresses are rejected only when rules exist.
        if (rules != null && !rules.isEmpty()) {
            if (address instanceof InetSocketAddress) {
                String remoteAddress = ((InetSocketAddress) address).getAddress().getHostAddress();
                return IpAuthorizer.authorize(remoteAddress, rules);
            }
            log.warn("Rejecting address, because it is not an InetSocketAddress: {}", address);
            return false;
        }

        // No authorization required, so allow by default
        log.trace("Access control disabled, so allowing access for: {}", address);
        return true;
    }

    /**
     * Maps an SNI name to the client SHA whose reverse transports serve it, within a labeled group.
     */
    protected static class InternalReverseMap {
        public final String label;
        public final String clientSha;
        public final String sniName;

        public InternalReverseMap(String label, String clientSha, String sniName) {
            this.label = label;
            this.clientSha = clientSha;
            this.sniName = sniName;
        }

        public String getSniName() {
            return sniName;
        }
    }

    /**
     * A reverse server tagged with the label of its destination group
     */
    static public class InternalReverseServer extends ReverseServer {
        /**
         * The group label lets replace and retainLabels act on one group's servers.
         */
        public final String label;

        public InternalReverseServer(String address, int port, List<String> shas, String label) {
            super(address, port, shas);
            this.label = label;
        }

        @Override
        public String toString() {
            return new StringJoiner(", ", InternalReverseServer.class.getSimpleName() + "[", "]")
                    .add("label='" + label + "'")
                    .add("sha='" + ShaUtil.abbreviateShas(shas) + "'")
                    .add("address='" + address + "'")
                    .add("port=" + port)
                    .toString();
        }
    }
}
