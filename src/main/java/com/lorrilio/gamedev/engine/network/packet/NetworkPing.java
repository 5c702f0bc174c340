package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>This packet sends a "ping" to test the connection; it is left out of
 * the debug log.</p>
 * 
 */
public final class NetworkPing extends NetworkPacket {

	/**
	 * Smallest magnitude among this package's fixed IDs, which run from -32000 to -32012.
	 */
	public short getID() {
		return -32000;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}
	public boolean isDebugLog() {
		return false;
	}
	
}
