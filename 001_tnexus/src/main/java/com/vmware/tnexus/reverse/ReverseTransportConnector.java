/*
 * Maintains a pool of outgoing TLS connections for each reverse server in the routing table and
 * keeps each pool at reverseTransportCount. setEventLoop must run first, because it stores the
 * loop that every Bootstrap uses and schedules initiateReverseTransports every 15 seconds. Each
 * channel carries an immutable TransportState under TRANSPORT_KEY: it starts as NEW on connect and
 * moves to READY, IN_USE or CLOSED as the static hooks and the close listener replace it.
 * spawnReverseTransport prunes the pool by that stage and opens connections to refill it, and
 * taking a channel into use also schedules an immediate refill for its server.
 */
package com.vmware.tnexus.reverse;

import com.vmware.tnexus.Const;
import com.vmware.tnexus.handler.TransportClientHandler;
import com.vmware.tnexus.model.ReverseServer;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.ssl.SslContextFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReverseTransportConnector
{
    private static final Logger log = LoggerFactory.getLogger(ReverseTransportConnector.class);
    public static final AttributeKey<TransportState> TRANSPORT_KEY = AttributeKey.valueOf(String.class, "TRANSPORT");
    /**
     * Milliseconds a channel may stay NEW before the pruning pass closes it.
     */
    public static final long NEGOTIATE_TIMEOUT = 30_000;
    /**
     * Milliseconds since createdAt that a READY channel may stay; onPong resets createdAt, so the
     * limit counts from the last pong.
     */
    public static final long READY_TIMEOUT = 120_000;
    public final int reverseTransportCount;
    protected final RoutingTable routingTable;
    protected final SslContextFactory sslContextFactory;
    /**
     * Volatile so the loop stored by setEventLoop is seen by the threads that later build
     * bootstraps and schedule refills.
     */
    protected volatile EventLoop eventLoop;


    public ReverseTransportConnector(int reverseTransportCount,
                                     RoutingTable routingTable,
                                     SslContextFactory sslContextFactory)
    {
        this.reverseTransportCount = reverseTransportCount;
        this.routingTable = routingTable;
        this.sslContextFactory = sslContextFactory;
    }


    public void initiateReverseTransports()
    {
        // Exceptions are caught here because a scheduleWithFixedDelay task that throws is never
        // run again.
        try
        {
            for (ReverseServer peer : routingTable.reverseServers)
            {
                spawnReverseTransport(peer);
            }
        }
        catch (Exception e)
        {
            log.error("initiateReverseTransports failure", e);
        }
    }


    protected void spawnReverseTransport(ReverseServer peerServer)
    {
        // A refill scheduled by onInUse may run after the server has left the routing table, and
        // such a server gets no new connections.
        if (!routingTable.reverseServers.contains(peerServer))
        {
            log.info("The reverse server {} is no longer present!", peerServer);
            return;
        }

        Queue<Channel> queue = routingTable.getOutgoingTransports(peerServer.id);
        long now = System.currentTimeMillis();

        // Pruning pass: entries are removed through the iterator while channels that timed out or
        // went inactive are closed.
        Iterator<Channel> it = queue.iterator();
        while (it.hasNext())
        {
            Channel channel = it.next();
            TransportState state = channel.attr(TRANSPORT_KEY).get();
            switch (state.stage)
            {
                case NEW:
                    // For example, a channel created at time t and still NEW at t + 30001 ms is
                    // closed and dropped.
                    if (now - state.createdAt > NEGOTIATE_TIMEOUT)
                    {
                        log.error("Transport negotiation timed out after {} msec, local {}, remote {}",
                                  NEGOTIATE_TIMEOUT, channel.localAddress(), channel.remoteAddress());
                        channel.close();
                        it.remove();
                    }
                    break;
                case READY:
                    boolean keep = true;
                    // The age check comes first, so a READY channel past the limit is closed even
                    // while it is still active.
                    if (now - state.createdAt > READY_TIMEOUT)
                    {
                        log.error("The reverse transport sat in the READY state for too long, " +
                                  "local {}, remote {}, unused for {} msec.",
                                  channel.localAddress(), channel.remoteAddress(), now - state.createdAt);
                        channel.close();
                        keep = false;
                    }
                    else if (!channel.isActive())
                    {
                        log.error("A 'READY' transport channel has become inactive! local " + channel.localAddress() +
                                  " remote " + channel.remoteAddress());
                        channel.close();
                        keep = false;
                    }

                    if (!keep)
                    {
                        it.remove();
                    }

                    break;
                // Each IN_USE channel leaves the pool, and one replacement connection is opened
                // for it right away.
                case IN_USE:
                    it.remove();
                    // replace the transport that has been taken into use
                    spawnReverseTransportImpl(peerServer);
                    break;
                // The close listener sets CLOSED, so a channel whose connection dropped is only
                // forgotten here.
                case CLOSED:
                    it.remove();
                    break;
                default:
                    log.error("Unknown transport stage: " + state.stage);
            }

        }

        // Counted after pruning; for example, with reverseTransportCount 4 and one channel
        // counted, three connections are opened.
        int current = routingTable.currentOutgoingTransports(peerServer.id);
        if (current >= reverseTransportCount)
        {
            log.debug("Plenty outgoing transports {} for {}", current, peerServer);

            if (log.isTraceEnabled())
            {
                for (Channel channel : routingTable.getOutgoingTransports(peerServer.id))
                {
                    TransportState state = channel.attr(TRANSPORT_KEY).get();
                    log.trace("Reverse transport: local {}, remote {}, isActive: {}, state: {}",
                              channel.localAddress(), channel.remoteAddress(), channel.isActive(), state.stage);
                }
            }
            return;
        }

        int newTransportCount = reverseTransportCount - current;
        log.debug("Spawning {} new transports for {}", newTransportCount, peerServer);
        for (int i = 0; i < newTransportCount; i++)
        {
            spawnReverseTransportImpl(peerServer);
        }
    }


    /**
     * Opens one connection asynchronously and registers its channel in the pool as NEW at once,
     * before the connection completes.
     */
    protected void spawnReverseTransportImpl(ReverseServer peerServer)
    {
        log.debug("Initiating reverse transport channel to {}", peerServer);
        Bootstrap bootstrap = new Bootstrap()
            .group(eventLoop)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .handler(new ChannelInitializer<SocketChannel>()
            {
                @Override
                protected void initChannel(SocketChannel ch)
                {
                    // Each channel gets its own client-mode engine limited to ENABLED_PROTOCOLS,
                    // with SNI set to Const.REVERSE_SNI.
                    SSLEngine engine = sslContextFactory.getClientContext().createSSLEngine();
                    engine.setUseClientMode(true);
                    engine.setEnabledProtocols(SslContextFactory.ENABLED_PROTOCOLS);

                    SSLParameters sslParameters = engine.getSSLParameters();
                    sslParameters.setServerNames(Arrays.asList(new SNIHostName(Const.REVERSE_SNI)));
                    engine.setSSLParameters(sslParameters);

                    // SslHandler is added before the transport handler so that the transport
                    // handler sees decrypted traffic.
                    ch.pipeline().addLast(Const.SSL_HANDLER, new SslHandler(engine));
                    ch.pipeline().addLast(Const.TRANSPORT_CLIENT_HANDLER, new TransportClientHandler(peerServer, routingTable, sslContextFactory));
                }
            });

        // connect returns at once and this listener only logs the outcome; a channel that fails to
        // connect is left for the pruning pass to drop.
        Channel channel = bootstrap.connect(peerServer.address, peerServer.port)
            .addListener(clientF ->
                         {
                             if (clientF.isSuccess())
                             {
                                 log.debug("Reverse transport connected to {}", peerServer);
                             }
                             else
                             {
                                 log.warn("Reverse transport channel failure for " + peerServer, clientF.cause());
                             }
                         })
            .channel();

        // On close the state becomes CLOSED with createdAt 0 and no server, which marks the
        // channel for removal.
        channel.closeFuture().addListener(closeF -> {
            ChannelFuture channelF = (ChannelFuture) closeF;
            if (log.isDebugEnabled())
            {
                log.debug("Marking transport as closed, local {} remote {}",
                          channelF.channel().localAddress(),
                          channelF.channel().remoteAddress());
            }
            channelF.channel().attr(TRANSPORT_KEY).set(new TransportState(0, Stage.CLOSED, null));
        });

        // Set before the push, so every channel added here already carries a state when the
        // pruning pass reads it; createdAt starts the NEGOTIATE_TIMEOUT clock.
        channel.attr(TRANSPORT_KEY).set(new TransportState(System.currentTimeMillis(), Stage.NEW, peerServer));

        routingTable.pushOutgoingTransport(peerServer.id, channel);
    }


    public void setEventLoop(EventLoop eventLoop)
    {
        this.eventLoop = eventLoop;
        // The first run is immediate, and each later run starts 15000 ms after the previous one
        // ends.
        this.eventLoop.scheduleWithFixedDelay(this::initiateReverseTransports, 0, 15_000, TimeUnit.MILLISECONDS);
    }


    /**
     * A channel without a TRANSPORT_KEY state was not opened here and is left untouched; onReady
     * and onPong work the same way.
     */
    public static void onInUse(Channel channel)
    {
        TransportState state = channel.attr(TRANSPORT_KEY).get();
        if (state != null)
        {
            log.debug("Inbound is a reverse transport :-), local {}", channel.localAddress());
            state.onInUse(channel);
        }
    }


    public static void onReady(Channel channel)
    {
        TransportState state = channel.attr(TRANSPORT_KEY).get();
        if (state != null)
        {
            log.debug("Inbound is a reverse transport, local {}, remote {}, isActive {}",
                      channel.localAddress(), channel.remoteAddress(), channel.isActive());
            state.onReady(channel);
        }
    }


    public static void onPong(Channel channel)
    {
        TransportState state = channel.attr(TRANSPORT_KEY).get();
        if (state != null)
        {
            log.debug("Reverse transport has received a pong from the server, local {}, remote {}, isActive {}",
                      channel.localAddress(), channel.remoteAddress(), channel.isActive());
            state.onPong(channel);
        }
    }


    public enum Stage
    {
        NEW,
        READY,
        IN_USE,
        CLOSED
    }


    /**
     * Inner rather than static because onInUse needs the connector's eventLoop and
     * spawnReverseTransport; each transition stores a new instance instead of changing fields.
     */
    public class TransportState
    {
        protected final long createdAt;
        protected final Stage stage;
        protected final ReverseServer reverseServer;

        protected TransportState(long createdAt, Stage stage, ReverseServer reverseServer)
        {
            this.createdAt = createdAt;
            this.stage = stage;
            this.reverseServer = reverseServer;
        }


        public void onReady(Channel channel)
        {
            // createdAt is kept, so until the first pong the READY limit counts from when the
            // connection was created.
            channel.attr(TRANSPORT_KEY).set(new TransportState(createdAt, Stage.READY, reverseServer));
        }


        public void onPong(Channel channel)
        {
            // Resets createdAt to now, which restarts the READY_TIMEOUT clock.
            channel.attr(TRANSPORT_KEY).set(new TransportState(System.currentTimeMillis(), Stage.READY, reverseServer));
        }


        public void onInUse(Channel channel)
        {
            channel.attr(TRANSPORT_KEY).set(new TransportState(createdAt, Stage.IN_USE, reverseServer));
            // Scheduling with zero delay runs the refill as a separate task on the event loop
            // instead of inside the caller.
            eventLoop.schedule(() ->  spawnReverseTransport(reverseServer), 0, TimeUnit.MILLISECONDS);
        }
    }
}
