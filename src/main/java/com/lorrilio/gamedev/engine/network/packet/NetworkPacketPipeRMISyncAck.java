package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>Acknowledgement of a pipeline RMI synchronization, carrying the client
 * and server pipe session IDs.</p>
 * 
 */
public final class NetworkPacketPipeRMISyncAck extends NetworkPacket {
	/**
	 * Carries two session IDs but no client ID, unlike NetworkPacketPipeRMISync.
	 */
	public int clientPipeSessionId;
	public int serverPipeSessionId;
	
	public short getID() {
		return -32012;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}
}
