package com.vmware.tnexus.handler;

import com.vmware.tnexus.Const;
import com.vmware.tnexus.decoder.TlsSniDecoder;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.ssl.SslContextFactory;
import com.vmware.tnexus.util.ShaUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransportServerHandler handles the server side connection set up.
 *
 * After the TLS handshake the peer sha is extracted and recorded on the
 * channel.
 *
 * When the client ends the TLS session, close_notify is sent back and the
 * handler replaces itself with a TLS SNI decoder, registering the channel
 * as a reverse transport for the client.
 */
public class TransportServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(TransportServerHandler.class);
    /**
     * Holds the client's certificate digest for the channel's lifetime; it stays null until the
     * first read after the handshake.
     */
    private static final AttributeKey<String> CLIENT_KEY = AttributeKey.valueOf(String.class, "CLIENT_ID");

    protected final RoutingTable routingTable;
    protected final SslContextFactory sslContextFactory;

    public TransportServerHandler(RoutingTable routingTable, SslContextFactory sslContextFactory) {
        this.routingTable = routingTable;
        this.sslContextFactory = sslContextFactory;
    }

    protected SslHandler sslHandler(ChannelHandlerContext ctx) {
        return (SslHandler) ctx.pipeline().get(Const.SSL_HANDLER);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // Runs when the client sends close_notify; from then on the server answers with its own
        // close_notify.
        sslHandler(ctx).sslCloseFuture().addListener((Future<Channel> f) -> {
            log.debug("The TLS session end future has triggered!");
            respondToCloseNotify(ctx);
        });
    }

    /**
     * The channel switches to SNI decoding only after our close_notify succeeds, or after the
     * session is found already closed.
     */
    protected void respondToCloseNotify(ChannelHandlerContext ctx) {
        ChannelPromise endSslFuture = ctx.newPromise();
        endSslFuture.addListener((Future<? super Void> f) -> {
            // A "closed already" failure still proceeds to the handoff.
            if (!f.isSuccess() && !f.cause().getMessage().contains("closed already")) {
                log.warn("TLS close failed for " + ctx.channel().remoteAddress(),
                        f.cause());
                ctx.close();
            } else {
                log.debug("Sent TLS close_notify to client");
                // Transition to listen for SNI in the channel (and terminate this handler)
                becomeSniDecoder(ctx);
            }
        });
        try {
            // Send CLOSE_NOTIFY to peer
            sslHandler(ctx).close(endSslFuture);
        } catch (Exception e) {
            log.error("Could not close TLS session", e);
            ctx.close();
        }
    }

    /**
     * By the time we get here we can be satisfied the SslHandler was able
     * to authenticate the client. We now need to save the peer SHA and
     * record against the connection.
     * @param ctx this handler's context
     * @param msg usually just a hello, which we won't miss
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The message is not passed on, so it is released here.
        ReferenceCountUtil.release(msg);
        // Reads can still arrive after becomeSniDecoder has removed the TLS handler; without this
        // null check, peerSha would get a null engine.
        final SslHandler sslHandler = sslHandler(ctx);
        if (sslHandler == null) {
            if (log.isDebugEnabled()) {
                final String clientSha = ctx.channel().attr(CLIENT_KEY).get();
                log.debug("Skipping channel {} association with {}. " +
                        "The SslHandler has been already removed, continuing with cleanup.",
                        ctx.name(),
                        clientSha);
            }
            return;
        }
        // The message only marks that the handshake is done.
        String clientSha = SslContextFactory.peerSha(sslHandler.engine());
        ctx.channel().attr(CLIENT_KEY).set(clientSha);
        if (log.isDebugEnabled()) {
            log.debug("New transport connection from {}, sha {}, msg = {}",
                    ctx.channel().remoteAddress(),
                    ShaUtil.abbreviate(clientSha),
                    msg);
        }
    }

    /**
     * The pipeline must hold handlers named "sslHandler" and "transportServerDecoder"; remove
     * throws if either is missing.
     */
    private void becomeSniDecoder(ChannelHandlerContext ctx) {
        if (log.isDebugEnabled()) {
            final String clientSha = ctx.channel().attr(CLIENT_KEY).get();
            log.debug("Server transport negotiation complete for channel local {}, remote {}, sha {}",
                    ctx.channel().localAddress(),
                    ctx.channel().remoteAddress(),
                    ShaUtil.abbreviate(clientSha));
        }
        ChannelPipeline p = ctx.pipeline();
        p.addLast(Const.SNI_DECODER, new TlsSniDecoder(routingTable, sslContextFactory));
        p.remove(Const.SSL_HANDLER);
        p.remove(Const.TRANSPORT_SERVER_DECODER);
        p.remove(this);
        // Register this channel as a reverse transport for the client
        String clientId = ctx.channel().attr(CLIENT_KEY).get();
        // The channel is registered after the pipeline is rebuilt, so when it is handed out it
        // already carries the SNI decoder.
        routingTable.pushReverseTransport(clientId, ctx.channel());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // May be null if the failure came before the first read.
        final String clientSha = ctx.channel().attr(CLIENT_KEY).get();
        log.error("Closing transportServerHandler for channel local " + ctx.channel().localAddress() +
                        " remote " + ctx.channel().remoteAddress() +
                        ", sha " + clientSha,
                cause);
        ctx.close();
    }
}
