package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;

/**
 * <p>This class carries the response of a remote method invocation.</p>
 * 
 */
public final class NetworkPacketRMIResponse extends NetworkPacket {
	/**
	 * Holds any object and keeps the inherited compression type.
	 */
	public Object response;
	
	public short getID() {
		return -32008;
	}
}
