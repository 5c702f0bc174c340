package com.lorrilio.gamedev.engine.network;

import java.io.IOException;

/**
 * Turns packets into bytes and back.
 */
public interface DataPacker {

	byte[] pack(NetworkPacket packet) throws IOException;

	NetworkPacket unpack(byte[] data) throws IOException;

	String toReadableFormat(NetworkPacket packet);
}
