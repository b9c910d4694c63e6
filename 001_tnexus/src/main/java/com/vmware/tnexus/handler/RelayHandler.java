/*
 * Forwards each message read on its own channel to a paired peer channel, one direction per
 * handler instance. When added, it ties its lifetime to the peer. If its own channel is already
 * closed, both are closed at once; otherwise a listener on the peer's close future tears down the
 * relay. Reads are throttled by turning off auto-read while the peer is not writable and turning
 * it back on once the pending write flushes. A lost peer, a failed write or a pipeline exception
 * closes both channels.
 */
package com.vmware.tnexus.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RelayHandler handles relaying the inbound channel to the outbound channel for
 * the connected client and server channels. It is defined as exactly one channel's
 * incoming data being delivered by force to what is considered to be the
 * outgoing side. It is relatively simple for us to always start with the client
 * being "inbound" and the server being "outbound".
 */
public class RelayHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(RelayHandler.class);
    /**
     * Label used only inside log lines to tell relays apart.
     */
    private final String name;
    /**
     * Channel that receives everything read on this handler's channel; it is closed together with
     * that channel.
     */
    private final Channel peerChannel;

    public RelayHandler(final Channel peerChannel, final String name) {
        this.peerChannel = peerChannel;
        this.name = name;
    }

    /**
     * If the inbound channel is already closed when the handler joins, both ends are closed
     * straight away and no peer listener is registered.
     */
    @Override
    public void handlerAdded(final ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        if (log.isInfoEnabled()) {
            log.info("Handler added: RelayHandler for {}, inbound id {}, inbound local {}, inbound remote {}, " +
                            "outbound id {}, outbound local {}, outbound remote {}",
                    name,
                    ctx.channel().id(),
                    ctx.channel().localAddress(),
                    ctx.channel().remoteAddress(),
                    peerChannel.id(),
                    peerChannel.localAddress(),
                    peerChannel.remoteAddress());
        }
        if (!ctx.channel().isOpen()) {
            if (log.isDebugEnabled()) {
                log.debug("Inbound is not open: RelayHandler for {}, inbound id {}, inbound local {}, " +
                                "inbound remote {}," +
                                " outbound id {}, outbound local {}, outbound remote {}",
                        name,
                        ctx.channel().id(),
                        ctx.channel().localAddress(),
                        ctx.channel().remoteAddress(),
                        peerChannel.id(),
                        peerChannel.localAddress(),
                        peerChannel.remoteAddress());
            }
            ctx.close();
            peerChannel.close();
            return;
        }
        // A peer closing for any reason closes this channel too through closeRelay; the null cause
        // means the warning is logged without a stack trace.
        peerChannel.closeFuture().addListener((ChannelFuture f) -> {
            log.warn("Detected outbound closure: RelayHandler for {}, inbound id {}, inbound local {}, " +
                            "inbound remote {}, outbound id {}, outbound local {}, outbound remote {}",
                    name,
                    ctx.channel().id(),
                    ctx.channel().localAddress(),
                    ctx.channel().remoteAddress(),
                    peerChannel.id(),
                    peerChannel.localAddress(),
                    peerChannel.remoteAddress()
            );
            closeRelay(ctx, null);
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Data read while the outbound side is down cannot be delivered, so it is released and the
        // whole relay is torn down instead.
        if (!peerChannel.isActive()) {
            log.warn("Outbound not active: RelayHandler for {}, inbound id {}, inbound local {}, " +
                            "inbound remote {}, outbound id {}, outbound local {}, outbound remote {}",
                    name,
                    ctx.channel().id(),
                    ctx.channel().localAddress(),
                    ctx.channel().remoteAddress(),
                    peerChannel.id(),
                    peerChannel.localAddress(),
                    peerChannel.remoteAddress());
            // The message is not forwarded, so its reference count is released here to avoid
            // leaking a pooled buffer.
            ReferenceCountUtil.release(msg);
            closeRelay(ctx, null);
            return;
        }
        // Writability is sampled before the write. When the peer's outbound buffer is past its
        // high-water mark, auto-read is paused so no more inbound data piles up while this write
        // drains.
        final boolean outboundWritable = peerChannel.isWritable();
        if (!outboundWritable) {
            ctx.channel().config().setAutoRead(false);
        }
        peerChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    // was able to flush out data, start to read the next chunk
                    if (!outboundWritable) {
                        ctx.channel().config().setAutoRead(true);
                    }
                } else {
                    log.warn("Outbound writeAndFlush failure: RelayHandler for " + name + ", inbound id " +
                                    ctx.channel().id() + ", inbound local " +
                                    ctx.channel().localAddress() + ", inbound remote " +
                                    ctx.channel().remoteAddress() + ", outbound id " +
                                    peerChannel.id() + ", outbound local " +
                                    peerChannel.localAddress() + ", outbound remote " +
                                    peerChannel.remoteAddress(),
                            future.cause());
                    // future.channel() is the peer channel, so a failed write closes both ends of
                    // the relay.
                    future.channel().close();
                    ctx.close();
                }
            }
        });
    }

    /**
     * Any exception raised in this pipeline closes both channels and logs the cause.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        closeRelay(ctx, cause);
    }

    /**
     * Shared teardown used by the peer-close listener, the inactive-peer path and exceptionCaught:
     * it logs both endpoints with the optional cause, then closes the peer before this channel.
     */
    protected void closeRelay(ChannelHandlerContext ctx, Throwable cause) {
        log.warn("Closing relay: RelayHandler for " + name + ", inbound id " +
                        ctx.channel().id() + ", inbound local " +
                        ctx.channel().localAddress() + ", inbound remote " +
                        ctx.channel().remoteAddress() + ", outbound id " +
                        peerChannel.id() + ", outbound local " +
                        peerChannel.localAddress() + ", outbound remote " +
                        peerChannel.remoteAddress(),
                cause);
        peerChannel.close();
        ctx.close();
    }
}
