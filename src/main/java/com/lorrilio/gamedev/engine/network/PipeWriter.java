package com.lorrilio.gamedev.engine.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes raw bytes to a connection in pipe mode.
 */
public abstract class PipeWriter {

	/** Writes all remaining bytes of <code>src</code>. */
	public abstract void write(ByteBuffer src) throws IOException;

	/**
	 * Writes each value through the work buffer <code>bb</code>: a Boolean as one byte (1 or 0),
	 * a Byte as itself, an Integer or a Long big-endian, a String as its UTF-8 length (int) and
	 * bytes, a byte[] as it is. The work buffer is left cleared.
	 */
	public void writeValues(ByteBuffer bb, Object... values) throws IOException {
		for (Object value : values) {
			if (value instanceof byte[]) {
				write(ByteBuffer.wrap((byte[]) value));
				continue;
			}
			bb.clear();
			if (value instanceof Boolean) {
				bb.put((byte) (((Boolean) value) ? 1 : 0));
			} else if (value instanceof Byte) {
				bb.put((Byte) value);
			} else if (value instanceof Integer) {
				bb.putInt((Integer) value);
			} else if (value instanceof Long) {
				bb.putLong((Long) value);
			} else if (value instanceof String) {
				byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
				writeValues(bb, text.length, text);
				continue;
			} else {
				throw new IllegalArgumentException("Can not write to pipe: " + value);
			}
			bb.flip();
			write(bb);
			bb.clear();
		}
	}
}
