/*
 * Packet carrying a pipe mode ID and any tag object; it keeps the inherited compression type
 * because it does not override it.
 */
package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;

public final class NetworkPacketPipeMode extends NetworkPacket {

	public short pipeModeId;
	public Object tag;
	
	public short getID() {
		return -32010;
	}
}
