package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * <p>NetworkPacketException carries the class name and message of an
 * exception.</p>
 * 
 */
public final class NetworkPacketException extends NetworkPacket {

	public String exceptionClassName;
	public String exceptionMessage;
	
	public short getID() {
		return -32004;
	}
	
	/**
	 * Type 2, unlike the type 1 used by the field-less and all-primitive packets here.
	 */
	public byte getCompressionType() {
		return PacketManager.COMPRESSION_GZIP;
	}
}
