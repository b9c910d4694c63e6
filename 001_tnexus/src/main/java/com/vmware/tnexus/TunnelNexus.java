/*
 * Runs the listener. One NIO event loop group serves both for accepting and for child I/O. Each
 * accepted connection starts with only a TlsSniDecoder, which rewires the pipeline once it has
 * read the ClientHello. run() must complete before shutdown() or waitFor(), since both use
 * controlChannel, which run() sets. The control channel's event loop is shared with the reverse
 * transport connector and also runs a purge of dead transports every 30 seconds.
 */
package com.vmware.tnexus;

import com.vmware.tnexus.decoder.TlsSniDecoder;
import com.vmware.tnexus.model.ReverseServer;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.reverse.ReverseTransportConnector;
import com.vmware.tnexus.ssl.SslContextFactory;
import com.vmware.tnexus.ssl.SslTrustManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelNexus {
	private static final Logger log = LoggerFactory.getLogger(TunnelNexus.class);

	/**
	 * Volatile so that threads calling shutdown() or waitFor() see the channels and group set by
	 * run().
	 */
	protected volatile Channel controlChannel;
	protected volatile Channel extraChannel;
	protected volatile EventLoopGroup workerGroup;

	public final int listenPort;
	public final int extraPort;
	public final int threadCount;
	public final ReverseTransportConnector reverseTransportConnector;
	public final RoutingTable routingTable;
	public final SslContextFactory sslContextFactory;

	public TunnelNexus(int listenPort, int extraPort, int threadCount, int reverseTransportCount,
					   RoutingTable routingTable, SslContextFactory sslContextFactory) {
		this.listenPort = listenPort;
		this.extraPort = extraPort;
		// A non-positive count falls back to the processor count, e.g. -1 on an 8-core host gives
		// 8 threads.
		this.threadCount = threadCount > 0? threadCount: Runtime.getRuntime().availableProcessors();
		this.routingTable = routingTable;
		this.sslContextFactory = sslContextFactory;

		// A non-positive reverse transport count means a single transport.
		reverseTransportConnector = new ReverseTransportConnector(
				reverseTransportCount > 0? reverseTransportCount: 1,
				routingTable, sslContextFactory);
	}

	public TunnelNexus(int listenPort, int extraPort, int threadCount, int reverseTransportCount,
					   RoutingTable routingTable, KeyStore ks, String keypass) {
		// The trust manager starts with the client and server SHA lists the routing table holds
		// now. updateReverseTunnels() pushes later changes.
		this(listenPort, extraPort, threadCount, reverseTransportCount,
				routingTable, new SslContextFactory(ks, keypass,
				new SslTrustManager(routingTable.clientShas(), routingTable.serverShas())));
	}

	public void run() throws Exception {
		// The same group is passed as both parent and child below, so accepting and relaying share
		// these threads.
		workerGroup = new NioEventLoopGroup(threadCount, new DefaultThreadFactory("Worker"));

		ServerBootstrap b = new ServerBootstrap()
				.group(workerGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						ch.pipeline().addLast(Const.SNI_DECODER,
								new TlsSniDecoder(routingTable, sslContextFactory));
					}
				})
				.option(ChannelOption.SO_BACKLOG, 128)
				.childOption(ChannelOption.SO_KEEPALIVE, true);

		// Bind and start to accept incoming connections.
		ChannelFuture f = b.bind(listenPort);
		// sync() blocks until the bind finishes and rethrows if it failed. Until then
		// controlChannel is null, which shutdown() rejects.
		controlChannel = f.sync().channel();
		// The connector can only be given its event loop after the bind, because that loop comes
		// from the bound control channel.
		reverseTransportConnector.setEventLoop(controlChannel.eventLoop());

		// The first purge runs 30000 ms after startup, then every 30000 ms, on the control
		// channel's event loop.
		controlChannel.eventLoop().scheduleAtFixedRate(routingTable::forgetDeadTransports,
				30000L, 30000L, TimeUnit.MILLISECONDS);

		// A non-positive extraPort means no second listener. Otherwise the same bootstrap, and so
		// the same SNI pipeline, is bound a second time.
		if (extraPort > 0) {
			extraChannel = b.bind(extraPort).sync().channel();
			log.debug("Now listening on extra port {}", extraPort);
		}
		log.debug("TNexus ready at port {}, threadCount: {}", listenPort, threadCount);
	}

	public void stopReverseTransports() {
		// Closes every outgoing transport of each reverse server and drops it from the routing
		// table's collection. The collection's iterator must support remove().
		for (ReverseServer peer : routingTable.reverseServers) {
			for (Iterator<Channel> it = routingTable.getOutgoingTransports(peer.id).iterator(); it.hasNext();) {
				Channel transport = it.next();
				transport.close();
				it.remove();
			}
		}
	 }

	public void updateReverseTunnels() {
		// The trusted SHAs are refreshed before new transports are started, so those transports
		// are checked against the current lists.
		sslContextFactory.updateShas(routingTable.clientShas(), routingTable.serverShas());
		reverseTransportConnector.initiateReverseTransports();
	}

	public void shutdown() throws InterruptedException {
		// Guards against a call made before run() has bound the control channel.
		if (controlChannel == null) throw new IllegalStateException("Cannot shutdown proxy while startup is in progress");
		log.debug("Shutting down TNexus...");

		controlChannel.close();
		if (extraChannel != null) {
			extraChannel.close();
		}

		// Closing the channels completes their close futures, so waitFor() returns and then
		// releases the worker group.
		waitFor();
		log.debug("TNexus down.");
	}

	public void waitFor() throws InterruptedException {
		controlChannel.closeFuture().sync();
		if (extraChannel != null) {
			extraChannel.closeFuture().sync();
		}

		// shutdownGracefully() is not awaited, so this returns while the worker threads may still
		// be stopping.
		workerGroup.shutdownGracefully();
	}
}
