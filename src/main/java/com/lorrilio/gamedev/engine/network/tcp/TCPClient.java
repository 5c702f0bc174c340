package com.lorrilio.gamedev.engine.network.tcp;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.network.ClosedException;
import com.lorrilio.gamedev.engine.network.NetworkException;
import com.lorrilio.gamedev.engine.network.PacketManager;
import com.lorrilio.gamedev.engine.network.PipeReader;
import com.lorrilio.gamedev.engine.network.PipeWriter;
import com.lorrilio.gamedev.engine.network.service.NetworkService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * TCP connection. Each packet travels as its length (int) and its packed bytes; in pipe mode the
 * bytes read go to the {@link #getPipeReader() pipe reader} as they come.
 * <p>
 * On the client side the connection reads in its own network thread, on the server side
 * {@link TCPServer}'s selector calls {@link #readPacket()}.
 */
public class TCPClient<S extends NetworkService> extends BaseClient<S> {

	private static final ByteBuffer END_OF_PIPE = ByteBuffer.allocate(0);

	/** Notified by {@link TCPServer} when the channel can take more data. */
	final Object lockWrite = new Object();

	private final Object writing = new Object();

	private final SocketChannel channel;

	private final String host;

	private final int port;

	/** Server side only: the channel's key in the server's selector. */
	private SelectionKey key;

	private final ByteBuffer header = ByteBuffer.allocate(4);

	private ByteBuffer body;

	private final LinkedBlockingQueue<ByteBuffer> pipeData = new LinkedBlockingQueue<ByteBuffer>();

	private ByteBuffer pipeChunk;

	/**
	 * Connects to a {@link TCPServer}.
	 */
	public TCPClient(String host, int port) throws IOException {
		super(new PacketManager());
		this.host = host;
		this.port = port;
		channel = SocketChannel.open(new InetSocketAddress(host, port));
		channel.socket().setTcpNoDelay(true);
	}

	/**
	 * The server side of an accepted connection.
	 */
	public TCPClient(TCPServer server, SocketChannel channel, Selector selector) throws IOException {
		super(server);
		this.host = null;
		this.port = 0;
		this.channel = channel;
		channel.configureBlocking(false);
		channel.socket().setTcpNoDelay(true);
		key = channel.register(selector, SelectionKey.OP_READ, this);
	}

	@Override
	public void update() throws IOException {
		super.update();
		readPacket();
	}

	/**
	 * Reads what the channel has (on the client side, waits for it) and hands on each complete
	 * packet, or in pipe mode the raw bytes.
	 */
	public void readPacket() throws IOException {
		ByteBuffer chunk = ByteBuffer.allocate(16 * 1024);
		if (channel.read(chunk) < 0) {
			disconnectImpl();
			throw new ClosedException("Connection closed by remote host");
		}
		chunk.flip();
		while (chunk.hasRemaining()) {
			if (pipeMode && body == null && header.position() == 0) {
				pipeData.add(chunk);
				return;
			}
			ByteBuffer dst = body != null ? body : header;
			int n = Math.min(dst.remaining(), chunk.remaining());
			ByteBuffer part = chunk.duplicate();
			part.limit(part.position() + n);
			dst.put(part);
			chunk.position(chunk.position() + n);
			if (body == null && !header.hasRemaining()) {
				body = ByteBuffer.allocate(header.getInt(0));
				header.clear();
			}
			if (body != null && !body.hasRemaining()) {
				byte[] packet = body.array();
				body = null;
				receivedPacket(packet);
			}
		}
	}

	@Override
	protected void sendPacketImpl(byte[] data) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(4 + data.length);
		bb.putInt(data.length).put(data).flip();
		write(bb);
	}

	private void write(ByteBuffer bb) throws IOException {
		synchronized (writing) {
			while (bb.hasRemaining()) {
				if (channel.write(bb) == 0 && key != null) {
					// non-blocking server channel is full: wait until the selector sees it writable
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					key.selector().wakeup();
					synchronized (lockWrite) {
						try {
							lockWrite.wait(100);
						} catch (InterruptedException e) {
							throw new NetworkException("Connection interrupted").getInstance();
						}
					}
					key.interestOps(SelectionKey.OP_READ);
				}
			}
		}
	}

	@Override
	protected PipeWriter createPipeWriter() {
		return new PipeWriter() {
			@Override
			public void write(ByteBuffer src) throws IOException {
				TCPClient.this.write(src);
			}
		};
	}

	@Override
	protected PipeReader createPipeReader() {
		return new PipeReader() {
			@Override
			public int read(ByteBuffer dst) throws IOException {
				try {
					while (pipeChunk == null || !pipeChunk.hasRemaining()) {
						pipeChunk = pipeData.take();
						if (pipeChunk == END_OF_PIPE) {
							pipeData.add(END_OF_PIPE);
							throw new ClosedException("Connection closed").getInstance();
						}
					}
				} catch (InterruptedException e) {
					throw new NetworkException("Connection interrupted").getInstance();
				}
				int n = Math.min(dst.remaining(), pipeChunk.remaining());
				ByteBuffer part = pipeChunk.duplicate();
				part.limit(part.position() + n);
				dst.put(part);
				pipeChunk.position(pipeChunk.position() + n);
				return n;
			}
		};
	}

	@Override
	public BaseClient newConnection() throws IOException {
		return new TCPClient<S>(host, port);
	}

	@Override
	protected void stopNetworkImpl() {
		// unblocks the network thread's read
		try {
			channel.close();
		} catch (IOException ignore) {
		}
	}

	@Override
	protected void disconnectImpl() throws IOException {
		if (key != null) key.cancel();
		pipeData.add(END_OF_PIPE);
		channel.close();
	}

	@Override
	public boolean isConnected() {
		return channel.isOpen();
	}

	@Override
	public String getDetail() {
		return "TCP " + channel.socket().getLocalSocketAddress();
	}

	@Override
	public String getRemoteDetail() {
		return String.valueOf(channel.socket().getRemoteSocketAddress());
	}
}
