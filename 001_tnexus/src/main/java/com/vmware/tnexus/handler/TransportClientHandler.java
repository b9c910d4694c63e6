/*
 * Drives the client half of a reverse transport handshake on a newly connected TLS channel. On
 * activation it sends a four-character hello, then ends the TLS session itself. When the server's
 * own close_notify arrives, the channel is reported ready. The pipeline is then rebuilt so that
 * the TLS handler and this handler are removed and a PongDecoder reads what follows as plain
 * bytes. Write, shutdown and pipeline errors close the channel.
 */
package com.vmware.tnexus.handler;

import com.vmware.tnexus.Const;
import com.vmware.tnexus.decoder.PongDecoder;
import com.vmware.tnexus.model.ReverseServer;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.reverse.ReverseTransportConnector;
import com.vmware.tnexus.ssl.SslContextFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.ssl.SslHandler;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransportClientHandler makes the client side of a reverse transport connection.
 *
 * Once the channel is active it sends "RTUN" over TLS and then closes the
 * TLS session by sending close_notify.
 *
 * When the server has ended the TLS session, the SslHandler is replaced
 * with a PongDecoder.
 */
public class TransportClientHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(TransportClientHandler.class);

    /**
     * HELLO_LEN counts characters, 4 here, which matches the UTF-8 byte length because every
     * character is ASCII.
     */
    public static final String HELLO_MSG = "RTUN";
    public static final int HELLO_LEN = HELLO_MSG.length();

    /**
     * Server this connection was made to, used only in log messages.
     */
    protected final ReverseServer peerServer;
    /**
     * The routing table and SSL factory are only handed on to the PongDecoder.
     */
    protected final RoutingTable routingTable;
    protected final SslContextFactory sslContextFactory;

    public TransportClientHandler(ReverseServer peerServer,
                                  RoutingTable routingTable,
                                  SslContextFactory sslContextFactory) {
        this.peerServer = peerServer;
        this.routingTable = routingTable;
        this.sslContextFactory = sslContextFactory;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        log.debug("Outgoing reverse transport channel active for {}, local {}",
                peerServer,
                ctx.channel().localAddress());
        // The TLS handler must already be in the pipeline under Const.SSL_HANDLER; the listener on
        // its close future is what later switches the channel to pong decoding.
        final SslHandler sslHandler = (SslHandler) ctx.pipeline().get(Const.SSL_HANDLER);
        sslHandler.sslCloseFuture().addListener(f1 -> {
            log.debug("The server {} has ended the TLS session! Local {}",
                    peerServer,
                    ctx.channel().localAddress());
            becomePongDecoder(ctx);
        });
        // Buffer sized to HELLO_LEN bytes, 4, enough for the ASCII hello.
        ByteBuf hello = ctx.alloc().buffer(HELLO_LEN);
        hello.writeCharSequence(HELLO_MSG, StandardCharsets.UTF_8);
        ChannelFuture f = ctx.writeAndFlush(hello);
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    log.error("TLS write error for transport local " + ctx.channel().localAddress() +
                            " remote " + ctx.channel().remoteAddress(),
                            future.cause());
                    ctx.close();
                    return;
                }
                // close_notify is sent only after the hello has been written, so the server reads
                // the hello before the TLS session ends.
                ChannelPromise end = ctx.newPromise();
                end.addListener(f1 -> {
                    // A failure whose message says the session was closed already counts as
                    // success and is only traced; any other failure closes the channel.
                    if (!f1.isSuccess() && !f1.cause().getMessage().contains("closed already")) {
                        log.warn("Unable to send close_notify to remote " + ctx.channel().remoteAddress() +
                                ", local " + ctx.channel().localAddress(),
                                f1.cause());
                        ctx.close();
                    } else {
                        log.trace("CLOSE_NOTIFY sent to server, local {}", ctx.channel().localAddress());
                    }
                });
                try {
                    // Clean-up and become a protocol decoder
                    log.debug("closing tls session... local {}", ctx.channel().localAddress());
                    sslHandler.close(end);
                } catch (Exception e) {
                    // Really all errors should lead to trashing the connection
                    log.error("TLS shutdown error, local " + ctx.channel().localAddress(), e);
                    ctx.close();
                }
            }
        });
    }

    /**
     * Called from the TLS close listener; if the channel went inactive in the meantime, it is
     * closed instead of being reported ready.
     */
    private void becomePongDecoder(ChannelHandlerContext ctx) {
        final Channel transport = ctx.channel();
        log.debug("Transport negotiation complete to server {}, local {}", peerServer, transport.localAddress());
        if (!transport.isActive()) {
            log.warn("Transport channel not active, local {}, remote {}",
                    transport.localAddress(),
                    transport.remoteAddress());
            ctx.close();
            return;
        }
        // Signal that the transport is ready
        ReverseTransportConnector.onReady(transport);
        // The PongDecoder is added before the TLS handler and this handler are removed, so the
        // pipeline always has a reader for bytes arriving after the switch.
        ChannelPipeline p = ctx.pipeline();
        p.addLast(Const.PONG_DECODER, new PongDecoder(routingTable, sslContextFactory));
        p.remove(Const.SSL_HANDLER);
        p.remove(this);
    }

    /**
     * Any exception during the handshake closes the transport channel.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Closing transportClientHandler to "  + peerServer + ", local" + ctx.channel().localAddress(),
                cause);
        ctx.close();
    }
}
