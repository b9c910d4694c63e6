/*
 * Reads the first bytes a reverse transport peer sends. It waits for at least 5 bytes. If they
 * form a TLS record, the peer is opening a tunneled client connection, so the decoder hands the
 * channel to a TlsSniDecoder. Otherwise it reads a block the length of RoutingTable.PONG, which
 * must be all zero bytes, and reports the pong to ReverseTransportConnector. Any nonzero byte
 * closes the channel.
 */
package com.vmware.tnexus.decoder;

import com.vmware.tnexus.Const;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.reverse.ReverseTransportConnector;
import com.vmware.tnexus.ssl.SslContextFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.SslHandler;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PongDecoder extends ByteToMessageDecoder {
	private static final Logger log = LoggerFactory.getLogger(PongDecoder.class);

	protected final RoutingTable routingTable;
	protected final SslContextFactory sslContextFactory;

	public PongDecoder(RoutingTable routingTable, SslContextFactory sslContextFactory) {
		this.routingTable = routingTable;
		this.sslContextFactory = sslContextFactory;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		// SslHandler.isEncrypted needs a full 5-byte TLS record header to decide, so fewer bytes
		// just wait for more input.
		if (in.readableBytes() < 5) {
			return;
		}

		if (SslHandler.isEncrypted(in)) {
			onTlsHello(ctx);
			return;
		}

		// Only the length of PONG is used. The bytes themselves are checked against zero below.
		byte[] buf = new byte[RoutingTable.PONG.length];
		in.readBytes(buf);
		out.add(buf);

		for (byte b: buf) {
			if (b != 0) {
				log.error("The reverse server has sent us an invalid message, local: {}, remote: {}, message: {}",
						ctx.channel().localAddress(), ctx.channel().remoteAddress(), Arrays.toString(buf));
				ctx.close();
				return;
			}
		}

		ReverseTransportConnector.onPong(ctx.channel());
	}

	private void onTlsHello(ChannelHandlerContext ctx) {
		if (log.isTraceEnabled()) {
			log.trace("Removing PongDecoder from reverse channel local: {}, remote: {}",
					ctx.channel().localAddress(), ctx.channel().remoteAddress());
		}

		ChannelPipeline p = ctx.pipeline();
		// The SNI decoder is added before this decoder is removed. On removal ByteToMessageDecoder
		// passes its buffered bytes, here the ClientHello, on to the next handler, so they are not
		// lost.
		p.addLast(Const.SNI_DECODER, new TlsSniDecoder(routingTable, sslContextFactory));
		p.remove(this);
	}
}
