/*
 * Names of the pipeline handlers that the decoders add, look up and remove, plus the SNI hostname
 * that TlsSniDecoder treats as a reverse transport instead of a client to route.
 */
package com.vmware.tnexus;

public class Const {
	public static final String REVERSE_SNI = "reverse-transport.tnexus.io";

	public static final String SSL_HANDLER = "sslHandler";
	public static final String TRANSPORT_CLIENT_HANDLER = "transportClientHandler";

	public static final String SNI_DECODER = "sniDecoder";
	public static final String TRANSPORT_SERVER_DECODER = "transportServerDecoder";
	public static final String TRANSPORT_SERVER_HANDLER = "transportServerHandler";


	public static final String PONG_DECODER = "pongDecoder";
}
