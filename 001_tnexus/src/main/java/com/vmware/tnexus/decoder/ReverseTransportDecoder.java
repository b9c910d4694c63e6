/*
 * Frames the reverse transport hello. Once TransportClientHandler.HELLO_LEN bytes are buffered, it
 * emits exactly that many bytes as one UTF-8 string. Shorter input waits for more bytes.
 */
package com.vmware.tnexus.decoder;

import com.vmware.tnexus.handler.TransportClientHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ReverseTransportDecoder extends ByteToMessageDecoder {
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		if (in.readableBytes() < TransportClientHandler.HELLO_LEN) {
			return;
		}

		out.add(in.readCharSequence(TransportClientHandler.HELLO_LEN, StandardCharsets.UTF_8));
	}
}
