/*
 * Pipeline RMI packet naming the client, its pipe session and whether the client made the request,
 * always sent uncompressed under the fixed ID -32011.
 */
package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>Synchronization packet for the pipeline RMI mode.</p>
 * 
 */
public final class NetworkPacketPipeRMISync extends NetworkPacket {

	public int clientId;
	public int clientPipeSessionId;
	public boolean clientRequest;
	
	public short getID() {
		return -32011;
	}
	
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_NONE;
	}
}
