package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;

/**
 * <p>This class transmits a remote method invocation: the service number,
 * the method ID and the parameters.</p>
 * 
 */
public final class NetworkPacketRMI extends NetworkPacket {
	/**
	 * getCompressionType is not overridden, so the params array uses the inherited type.
	 */
	public short methodId;
	public Object[] params;
	public byte serviceNum;
	
	public short getID() {
		return -32007;
	}
}
