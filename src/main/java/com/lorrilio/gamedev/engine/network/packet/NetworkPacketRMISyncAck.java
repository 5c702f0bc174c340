/*
 * Packet carrying a short method seed and an int service version, with the fixed ID -32006 and no
 * compression.
 */
package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

public final class NetworkPacketRMISyncAck extends NetworkPacket {
	public short methodSeed;
	public int serviceVersion;
	
	public short getID() {
		return -32006;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}
}
