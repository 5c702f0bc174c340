package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>Acknowledgement of a synchronization packet; it is left out of the
 * debug log.</p>
 * 
 */
public final class NetworkPacketSyncAck extends NetworkPacket {

	public short getID() {
		return -32002;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}
	/**
	 * Kept out of the debug log, the same as NetworkPacketSync and NetworkPing.
	 */
	public boolean isDebugLog() {
		return false;
	}
	
}
