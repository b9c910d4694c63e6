/*
 * Picks each connection's role from the SNI name in its TLS ClientHello, resolving routes
 * synchronously from the routing table. The reverse transport name, after an address check, turns
 * the channel into a TLS-terminating reverse server that requires a client certificate. A route
 * with port -42 splices the client onto an existing reverse transport channel, retrying every 500
 * ms while none exists. Any other route opens a new outbound TCP connection on the same event loop
 * and relays bytes both ways. After rewiring the pipeline the decoder removes itself, so its
 * buffered ClientHello bytes go to the handler that replaced it.
 */
package com.vmware.tnexus.decoder;

import com.vmware.tnexus.Const;
import com.vmware.tnexus.handler.RelayHandler;
import com.vmware.tnexus.handler.TransportServerHandler;
import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.model.ReverseDestination;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.reverse.ReverseTransportConnector;
import com.vmware.tnexus.ssl.SslContextFactory;
import com.vmware.tnexus.util.ShaUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.AbstractSniHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.SucceededFuture;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsSniDecoder extends AbstractSniHandler<Destination> {
	private static final Logger log = LoggerFactory.getLogger(TlsSniDecoder.class);

	protected final RoutingTable routingTable;
	protected final SslContextFactory sslContextFactory;

	public TlsSniDecoder(RoutingTable routingTable, SslContextFactory sslContextFactory) {
		this.routingTable = routingTable;
		this.sslContextFactory = sslContextFactory;
	}

	@Override
	protected Future<Destination> lookup(ChannelHandlerContext ctx, String hostname) {
		// The lookup is synchronous, so the future is already complete when onLookupComplete reads
		// it.
		return new SucceededFuture<>(null, routingTable.getRoute(hostname));
	}

	@Override
	protected void onLookupComplete(ChannelHandlerContext ctx, String hostname, Future<Destination> future) {
		// Starts with 20 retries at 500 ms each, so a client waits about 10 seconds at most for a
		// reverse transport.
		onLookupComplete(ctx, hostname, future, 20);
	}

	protected void onLookupComplete(ChannelHandlerContext ctx, String hostname, Future<Destination> future, int attempt) {
		// The reverse transport name is checked before the route, and the route result is not used
		// for it.
		if (Const.REVERSE_SNI.equals(hostname)) {
			if (!routingTable.validateReverseAccess(ctx.channel().remoteAddress())) {
				ctx.close();
				return;
			}

			becomeReverseServer(ctx);
			return;
		}

		// getNow() is safe to call here because the future was created already succeeded.
		Destination destination = future.getNow();

		// a port of -42 marks a destination reached through a reverse transport
		if (destination.port == -42) {
			if (!routingTable.validateForwardAccess(ctx.channel().remoteAddress())) {
				ctx.close();
				return;
			}

			ReverseDestination revDestination = (ReverseDestination) destination;

			if (log.isDebugEnabled()) {
				log.debug("Reverse transport channel status for incoming client {}, hasTransport {}, final destination {}@{}",
						ctx.channel().remoteAddress(), revDestination.transportChannel != null, hostname, ShaUtil.abbreviate(destination.address));
			}

			// With no transport yet, the client is retried until attempt reaches 0 and is then
			// closed.
			if (revDestination.transportChannel == null) {
				if (attempt <= 0) {
					log.error("No reverse transport for incoming client: {}, id {}, final destination: {}@{}!",
							ctx.channel().remoteAddress(), ctx.channel().id(), hostname, destination.address);
					ctx.close();
					return;
				}

				// Runs on the client channel's own executor and fetches a fresh route, so a
				// transport that connects during the wait is found. Each pass lowers attempt by
				// one, from 20 down to 0.
				ctx.executor().schedule(() -> {
					Future<Destination> f = new SucceededFuture<>(null, routingTable.getRoute(hostname));
					onLookupComplete(ctx, hostname, f, attempt - 1);
				}, 500, TimeUnit.MILLISECONDS);

				if (log.isDebugEnabled()) {
					log.debug("Waiting for reverse transport, attempt: {}, incoming client: {}, final destination: {}@{}",
							attempt, ctx.channel().remoteAddress(), hostname, destination.address);
				}

				return;
			}

			// Client-to-transport relaying is set up first. Then the transport's pipeline gets a
			// relay back to the client, and its SNI decoder is removed by name. That pipeline must
			// still hold a handler named SNI_DECODER, or remove() throws.
			becomeRelay(ctx, revDestination.transportChannel, destination.address);

			ChannelPipeline p = revDestination.transportChannel.pipeline();
			p.addLast(new RelayHandler(ctx.channel(), destination.address));
			p.remove(Const.SNI_DECODER);

			return;
		}

		if (!routingTable.validateForwardAccess(ctx.channel().remoteAddress())) {
			ctx.close();
			return;
		}

		// The outbound connection uses the client's event loop and channel class, so both sides of
		// the relay run on one thread.
		Bootstrap outboot = new Bootstrap()
			.group(ctx.channel().eventLoop())
			.option(ChannelOption.SO_KEEPALIVE, true)
			.channel(ctx.channel().getClass())
			.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// The outbound side relays whatever the destination sends back to the client
					// channel.
					ch.pipeline().addLast(new RelayHandler(ctx.channel(), hostname));
				}
			});

		ChannelFuture f = outboot.connect(destination.address, destination.port);

		final Channel outbound = f.channel();
		f.addListener((ChannelFutureListener) future1 -> {
			if (future1.isSuccess()) {
				// The client is switched to relay mode only after the connect succeeds. A failure
				// closes both channels.
				becomeRelay(ctx, future1.channel(), destination.address + ":" + destination.port);
			} else {
				log.warn("Outbound connect failed for " + destination, future1.cause());

				ctx.close();
				outbound.close();
				future1.channel().close();
			}
		});
	}

	/**
	 * Marks the client channel as in use with the connector, adds a relay to outboundChannel, then
	 * removes this decoder. The removal passes the buffered ClientHello on to the new relay.
	 */
	protected void becomeRelay(ChannelHandlerContext ctx, Channel outboundChannel, String name) {
		log.debug("Becoming a tcp relay...");

		ReverseTransportConnector.onInUse(ctx.channel());
		ChannelPipeline p = ctx.pipeline();
		p.addLast(new RelayHandler(outboundChannel, name));
		p.remove(this);
	}

	/**
	 * Ends TLS here with an SSLEngine in server mode that needs a client certificate and is
	 * limited to SslContextFactory.ENABLED_PROTOCOLS. ReverseTransportDecoder then frames the
	 * decrypted hello for TransportServerHandler. Removing this decoder last passes the buffered
	 * ClientHello to the SslHandler, so the handshake goes on.
	 */
	protected void becomeReverseServer(ChannelHandlerContext ctx) {
		log.debug("Becoming reverse transport...");

		ChannelPipeline p = ctx.pipeline();
		SSLEngine engine = sslContextFactory.getServerContext().createSSLEngine();
		engine.setUseClientMode(false);
		engine.setEnabledProtocols(SslContextFactory.ENABLED_PROTOCOLS);
		engine.setNeedClientAuth(true);
		SslHandler sslHandler = new SslHandler(engine);
		// Waits up to 10000 ms for the TLS close_notify to flush before the channel is closed.
		sslHandler.setCloseNotifyFlushTimeoutMillis(10000);
		p.addLast(Const.SSL_HANDLER, sslHandler);

		p.addLast(Const.TRANSPORT_SERVER_DECODER, new ReverseTransportDecoder());
		p.addLast(Const.TRANSPORT_SERVER_HANDLER, new TransportServerHandler(routingTable, sslContextFactory));
		p.remove(this);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		log.error("SNI decode error for client: " + ctx.channel().remoteAddress(), cause);
		ctx.close();
	}
}
