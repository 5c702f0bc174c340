package com.lorrilio.gamedev.engine.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the raw bytes of a connection in pipe mode. The value readers take a work buffer and
 * leave its position where it was; they read exactly the bytes of their value, in the encoding
 * of {@link PipeWriter#writeValues(ByteBuffer, Object...)}.
 */
public abstract class PipeReader {

	/**
	 * Reads at least one byte, at most <code>dst.remaining()</code>, waiting for them.
	 *
	 * @return the count of bytes read
	 * @throws ClosedException when the connection has ended
	 */
	public abstract int read(ByteBuffer dst) throws IOException;

	/**
	 * Reads up to <code>length</code> bytes into <code>dst</code>: all of them (as far as
	 * <code>dst</code> has room) when <code>fully</code>, else what arrives first.
	 *
	 * @return the count of bytes read
	 */
	public long read(ByteBuffer dst, long length, boolean fully) throws IOException {
		int limit = dst.limit();
		int start = dst.position();
		if (dst.remaining() > length) dst.limit(start + (int) length);
		try {
			do {
				read(dst);
			} while (fully && dst.hasRemaining());
		} finally {
			dst.limit(limit);
		}
		return dst.position() - start;
	}

	/** Reads n bytes behind the buffer's position and returns where they start. */
	private int fill(ByteBuffer bb, int n) throws IOException {
		int start = bb.position();
		read(bb, n, true);
		bb.position(start);
		return start;
	}

	public byte readByte(ByteBuffer bb) throws IOException {
		return bb.get(fill(bb, 1));
	}

	public boolean readBoolean(ByteBuffer bb) throws IOException {
		return readByte(bb) != 0;
	}

	public int readInt(ByteBuffer bb) throws IOException {
		return bb.getInt(fill(bb, 4));
	}

	public long readLong(ByteBuffer bb) throws IOException {
		return bb.getLong(fill(bb, 8));
	}

	public String readString(ByteBuffer bb) throws IOException {
		int length = readInt(bb);
		int start = fill(bb, length);
		return new String(bb.array(), bb.arrayOffset() + start, length, StandardCharsets.UTF_8);
	}
}
