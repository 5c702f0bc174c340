/*
 * Packs outgoing packets into bytes and unpacks received bytes back into packets. Both directions
 * go through one PackerDataIO that each instance keeps for its whole life.
 */
package com.lorrilio.gamedev.engine.network;

import com.lorrilio.gamedev.engine.network.packer.PackerDataIO;
import com.lorrilio.gamedev.engine.network.packet.NetworkPing;

import java.io.IOException;

/**
 * Packs and unpacks the packets of a connection with {@link PackerDataIO}.
 */
public class PacketManager {

	/** Packet or response id meaning "none". */
	public static final short NULL_ID = -32768;

	/**
	 * Values that NetworkPacket.getCompressionType returns. With 0 the choice is left to the
	 * default.
	 */
	public static final byte COMPRESSION_DEFAULT = 0;
	public static final byte COMPRESSION_NONE = 1;
	public static final byte COMPRESSION_GZIP = 2;

	public static final NetworkPacket PING_INSTANCE = new NetworkPing();

	private final DataPacker dataPacker = new PackerDataIO();

	public byte[] pack(NetworkPacket packet) throws IOException {
		return dataPacker.pack(packet);
	}

	public NetworkPacket unpack(byte[] data) throws IOException {
		return dataPacker.unpack(data);
	}

	public DataPacker getDataPacker() {
		return dataPacker;
	}
}
