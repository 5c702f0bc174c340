package com.lorrilio.gamedev.engine.network;

import java.io.Serializable;

/**
 * Base of every packet sent between {@link com.lorrilio.gamedev.engine.BaseClient BaseClient}s.
 * A packet id of {@link PacketManager#NULL_ID} means no reply is expected; a response carries
 * the id of its request in {@link #responseId}.
 */
@SuppressWarnings("serial")
public abstract class NetworkPacket implements Serializable {

	public short packetId = PacketManager.NULL_ID;

	public short responseId = PacketManager.NULL_ID;

	private transient byte compressionType;

	public NetworkPacket() {
	}

	public abstract short getID();

	/** 0 = the packet manager's default, 1 = none, 2 = gzip. */
	public byte getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(byte compressionType) {
		this.compressionType = compressionType;
	}

	public boolean isDebugLog() {
		return true;
	}

	/** Makes this packet the response to the given request. */
	public void responseFor(NetworkPacket request) {
		packetId = PacketManager.NULL_ID;
		responseId = request.packetId;
	}
}
