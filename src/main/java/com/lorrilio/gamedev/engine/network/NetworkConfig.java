package com.lorrilio.gamedev.engine.network;

/**
 * Engine-wide network settings.
 */
public class NetworkConfig {

	public static final boolean DEBUG = false;

	public static final boolean DEBUG_SERIALIZATION = false;

	/** When true, service calls throw java.rmi exceptions instead of the engine's own. */
	public static final boolean SERVICE_AS_JAVA_RMI = false;

	/** Interval of the automatic ping, in milliseconds. */
	public static final int DEFAULT_AUTO_PING_TIME = 30000;

	/** How long a sender waits for the receiver's sync, in milliseconds. */
	public static final int DEFAULT_SYNC_TIMEOUT = 30000;

	/** How long a receiver waits for the sender's sync-ack, in milliseconds. */
	public static final int DEFAULT_SYNCACK_TIMEOUT = 30000;

	/** Packets estimated at this many bytes or more are gzip compressed. */
	public static final int MAX_NON_COMPRESSED_SIZE = 512;

	public static final int COMPRESSION_BUFFER_SIZE = 8192;

	private NetworkConfig() {}
}
