/*
 * Field-less packet: only its fixed ID and its fixed lack of compression identify it, so the
 * receiver learns nothing beyond its arrival.
 */
package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>Packet signalling that an operation is done.</p>
 * 
 */
public final class NetworkPacketDone extends NetworkPacket {

	public short getID() {
		return -32003;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}
}
