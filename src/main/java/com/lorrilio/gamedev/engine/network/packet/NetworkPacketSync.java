package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>Synchronization packet; it is left out of the debug log.</p>
 * 
 */
public final class NetworkPacketSync extends NetworkPacket {

	/**
	 * Fixed ID, different from the acknowledgement's -32002 and the ping's -32000.
	 */
	public short getID() {
		return -32001;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}

	public boolean isDebugLog() {
		return false;
	}
	
}
