/*
 * Runs a TCP server that accepts connections and handles all client traffic through one
 * non-blocking selector. Each call to update blocks in select, wraps new connections in TCPClient
 * objects, reads packets from readable channels and wakes writer threads on writable ones. The
 * volatile hasNetworkData flag lets stopNetworkImpl keep waking the selector until update finds no
 * ready keys.
 */
package com.lorrilio.gamedev.engine.network.tcp;

import com.lorrilio.gamedev.engine.BaseServer;
import com.lorrilio.gamedev.engine.network.ClosedException;
import com.lorrilio.gamedev.engine.network.PacketManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * The TCP-based network server.
 * 
 * @see TCPClient
 */
public class TCPServer extends BaseServer {

	/**
	 * Volatile so stopNetworkImpl sees the value update last wrote, even from another thread.
	 */
	private volatile boolean hasNetworkData;
	private ServerSocketChannel server;
	private Selector networkReader;

	public TCPServer(int port) throws IOException {
		this(new PacketManager(), port);
	}

	public TCPServer(PacketManager packetManager, int port) throws IOException {
		this(packetManager, new InetSocketAddress(port));
	}

	public TCPServer(PacketManager packetManager, SocketAddress address)
			throws IOException {
		super(packetManager);

		try {
			server = ServerSocketChannel.open();
			server.socket().bind(address);
			server.configureBlocking(false);

			networkReader = Selector.open();
			server.register(networkReader, SelectionKey.OP_ACCEPT);

		} catch (IOException e) {
			try {
				// Frees whatever was opened before the failure; disconnectImpl null-checks both
				// fields for this partial case.
				disconnectImpl();
			} catch (Exception ignore) {
			}
			throw e;
		}
	}

	@Override
	public void update() throws IOException {
		super.update();

		// select blocks until a key is ready or wakeup is called; 0 means it was woken with
		// nothing to handle.
		if (networkReader.select() == 0) {
			hasNetworkData = false;
			return;
		}

		hasNetworkData = true;

		Set<SelectionKey> selectedKeys = networkReader.selectedKeys();
		Iterator<SelectionKey> it = selectedKeys.iterator();

		while (it.hasNext()) {
			SelectionKey key = it.next();
			// The selector never clears its selected set, so each key must be removed here or it
			// is handled again after the next select.
			it.remove();

			// some keys in the selection may have been cancelled,
			// so skip the ones that are no longer valid
			if (!key.isValid()) {
				continue;
			}

			if (key.isAcceptable()) {
				SocketChannel client = server.accept();
				addClient(new TCPClient(this, client, networkReader));

			} else if (key.isReadable()) {
				TCPClient client = (TCPClient) key.attachment();
				try {
					client.readPacket();
				} catch (ClosedException ce) {
					System.err.println("Connection closed by remote host: "
							+ client + " -> " + client.getInfo());
					// Cancelling the key stops the selector from reporting the dead channel again.
					key.cancel();
					client.silentDisconnect();
				} catch (IOException ioe) {
					ioe.printStackTrace();

					key.cancel();
					client.silentDisconnect();
				}

			} else if (key.isWritable()) {
				// write ready is used to notify the client thread
				// that is waiting to write more data
				TCPClient client = (TCPClient) key.attachment();
				// notify needs the monitor of lockWrite, otherwise it throws
				// IllegalMonitorStateException.
				synchronized (client.lockWrite) {
					client.lockWrite.notify();
				}

			} else {
				System.err.println("!!!!!WHAT NETWORK DATA IS THIS???? " + key);
			}
		}
	}

	@Override
	protected void stopNetworkImpl() {
		int counter = 0;
		// The loop sleeps 100 ms up to 30 times, so it gives up after about 3 seconds.
		while (hasNetworkData) {
			networkReader.wakeup();
			if (++counter > 30) {
				// maximum is 3 seconds
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
		}
	}

	@Override
	protected void disconnectImpl() throws IOException {
		if (server != null) {
			try {
				server.close();
			} catch (Exception ignore) {
			}
		}
		if (networkReader != null) {
			try {
				networkReader.close();
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public String getDetail() {
		return server.socket().getLocalSocketAddress().toString();
	}
}
