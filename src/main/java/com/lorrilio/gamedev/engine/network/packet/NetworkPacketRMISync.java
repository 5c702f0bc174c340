/*
 * Carries three values for one RMI service (a long service ID, an int version and a byte service
 * number) and is sent without compression.
 */
package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>This class announces the service variables for RMI.</p>
 * 
 */
public final class NetworkPacketRMISync extends NetworkPacket {
	public long serviceId;
	public int serviceVersion;
	/**
	 * Byte-sized, so it holds at most 256 distinct values.
	 */
	public byte serviceNum;
	
	public short getID() {
		return -32005;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}
}
