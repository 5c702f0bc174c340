/*
 * Each test gets a fresh pair over loopback: connect binds a TCPServer to a free port, registers
 * the ServerService below, and connects a TCPClient offering a ClientService that stores pushed
 * files in received; close disconnects both afterwards. Remote calls go through
 * client.getService(). Other tests skip the network and call the packers, the serializer's size
 * estimate, object creation without constructors and the read lock directly.
 */
package com.lorrilio.gamedev.engine.network.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.common.SynchronizedLockRW;
import com.lorrilio.gamedev.engine.network.DataPacker;
import com.lorrilio.gamedev.engine.network.PacketManager;
import com.lorrilio.gamedev.engine.network.PipeReader;
import com.lorrilio.gamedev.engine.network.PipeWriter;
import com.lorrilio.gamedev.engine.network.packer.DataIOSerializer;
import com.lorrilio.gamedev.engine.network.packer.PackerDataIO;
import com.lorrilio.gamedev.engine.network.packer.PackerSerialization;
import com.lorrilio.gamedev.engine.network.packer.SerializationUtil;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMIResponse;
import com.lorrilio.gamedev.engine.network.service.Pipe;
import com.lorrilio.packet.ClientService;
import com.lorrilio.packet.NetworkResponse;
import com.lorrilio.packet.ServerService;
import com.lorrilio.packet.SmartBookPacket.PConnectClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine over loopback, joined as the app joins it: a ServerService on TCPServer, a ClientService on TCPClient. */
public class TCPEngineTest {

	private TCPServer server;
	private TCPClient<ServerService> client;
	/**
	 * Insertion-ordered map from file name to bytes, filled by the client's service while the
	 * server pushes during updateVersion.
	 */
	private final Map<String, byte[]> received = new LinkedHashMap<String, byte[]>();

	/** The server's side: answers from the project code, pushes two files back through the client's service. */
	private final ServerService serverService = new ServerService() {
		public NetworkResponse checkVersion(BaseClient cl, PConnectClient cc) throws IOException {
			// A null project code fails the call with a specific IOException subclass, which
			// remoteExceptionArrivesAsItsOwnClass expects to receive unchanged on the client.
			if (cc.KODE_PROJECT == null) throw new FileNotFoundException("no project");
			// For "drop" the server cuts the connection quietly yet still builds a reply, so the
			// client can only notice that the connection went away.
			if (cc.KODE_PROJECT.equals("drop")) cl.silentDisconnect();
			NetworkResponse nr = new NetworkResponse();
			// Example: project "SB" at version 4 yields "SB-5".
			nr.put("update_available", cc.KODE_PROJECT + "-" + (cc.VERSION_PROJECT + 1));
			return nr;
		}

		public NetworkResponse updateVersion(BaseClient cl, PConnectClient cc) throws IOException {
			// Calls back into the client over the same connection, through the ClientService the
			// client registered.
			ClientService remote = (ClientService) cl.pullRemoteService(0, ClientService.class);
			// The final argument, 300003, equals the two files' sizes, 3 plus 300000.
			remote.update(null, new Pipe() {
				protected void processPipe(PipeReader reader, PipeWriter writer) throws IOException {
					ByteBuffer bb = ByteBuffer.allocate(1024);
					byte[] big = new byte[300000];
					// Each byte is i cast to byte, so the check on the last byte, (byte) 299999,
					// shows the data arrived complete and in order.
					for (int i = 0; i < big.length; i++) big[i] = (byte) i;
					// Each file is written as the flag true, its name, its length and its bytes;
					// the trailing false after the second file ends the reader's loop.
					writer.writeValues(bb, true, "a.txt", 3L, "abc".getBytes(StandardCharsets.UTF_8));
					writer.writeValues(bb, true, "big.bin", (long) big.length, big, false);
				}
			}, 300003);
			return new NetworkResponse();
		}
	};

	@Before
	public void connect() throws IOException {
		// Port 0 lets the system choose a free port, which is read back from the text after the
		// last colon of getDetail.
		server = new TCPServer(new PacketManager(), new InetSocketAddress("127.0.0.1", 0));
		server.registerService(serverService, ServerService.class);
		server.startNetwork();
		String detail = server.getDetail();
		client = new TCPClient<ServerService>("127.0.0.1", Integer.parseInt(detail.substring(detail.lastIndexOf(':') + 1)));
		client.registerService(new ClientService() {
			public void update(BaseClient cl, Pipe input, long max) throws IOException {
				PipeReader reader = input.getReader();
				ByteBuffer bb = ByteBuffer.allocate(4096);
				while (reader.readBoolean(bb)) {
					String name = reader.readString(bb);
					// Each file gets a buffer of its declared length, and the following loop keeps
					// reading until the buffer is full, since one read may deliver only part.
					ByteBuffer file = ByteBuffer.allocate((int) reader.readLong(bb));
					while (file.hasRemaining()) reader.read(file, file.remaining(), false);
					received.put(name, file.array());
				}
			}
		});
		client.startNetwork();
		client.pullService(ServerService.class);
	}

	@After
	public void close() throws IOException {
		// The client disconnects before the server.
		client.disconnect();
		server.disconnect();
	}

	@Test
	public void remoteCallReturnsTheServersValue() throws IOException {
		PConnectClient cc = new PConnectClient();
		cc.KODE_PROJECT = "SB";
		cc.VERSION_PROJECT = 4;
		assertEquals("SB-5", client.getService().checkVersion(null, cc).getString("update_available"));
	}

	@Test
	public void remoteExceptionArrivesAsItsOwnClass() {
		try {
			// The test relies on a fresh PConnectClient reaching the server with a null project
			// code.
			client.getService().checkVersion(null, new PConnectClient());
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("no project", e.getMessage());
		} catch (IOException e) {
			// Any other IOException fails the test with its own description.
			fail(e.toString());
		}
	}

	@Test
	public void serverPushesFilesThroughAPipe() throws IOException {
		// The assertions that follow count on the pushed files being stored by the time
		// updateVersion returns.
		client.getService().updateVersion(null, new PConnectClient());
		assertEquals(2, received.size());
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), received.get("a.txt"));
		byte[] big = received.get("big.bin");
		assertEquals(300000, big.length);
		assertEquals((byte) 299999, big[299999]);
	}

	/**
	 * The timeout bounds the wait in case the dropped connection never ends the call.
	 */
	@Test(timeout = 20000)
	public void aDroppedConnectionEndsTheWaitingCall() {
		PConnectClient cc = new PConnectClient();
		cc.KODE_PROJECT = "drop";
		try {
			client.getService().checkVersion(null, cc);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void bothPackersReadTheProtocolsTypesAndRefuseOthers() throws IOException {
		// ok carries a NetworkResponse; other carries a Date, which the packers are expected to
		// refuse.
		NetworkPacketRMIResponse ok = new NetworkPacketRMIResponse(), other = new NetworkPacketRMIResponse();
		NetworkResponse nr = new NetworkResponse();
		nr.put("versi", 2);
		ok.response = nr;
		other.response = new java.util.Date();
		for (DataPacker packer : new DataPacker[] { new PackerDataIO(), new PackerSerialization() }) {
			assertEquals(nr, ((NetworkPacketRMIResponse) packer.unpack(packer.pack(ok))).response);
			try {
				// Pack and unpack share the try block, so a packer may refuse at either step; the
				// failure message names the packer.
				packer.unpack(packer.pack(other));
				fail(packer.toString());
			} catch (IOException expected) {
			}
		}
	}

	/**
	 * The field is typed as Serializable, so the estimate must go by the runtime class of its
	 * value.
	 */
	public static class Holder {
		public java.io.Serializable value;
	}

	@Test
	public void aFieldIsEstimatedByItsValuesOwnClass() throws Exception {
		Holder holder = new Holder();
		PConnectClient cc = new PConnectClient();
		cc.KODE_PROJECT = "SB";
		holder.value = cc;
		// five ints and "SB" with its length
		assertEquals(24, new DataIOSerializer(DataIOSerializer.SERIALIZATION_PUBLIC).estimatedBytes(holder, 0, 1000));
		// Holder.value is public, so the public-only mode and the all-fields mode count it alike.
		assertEquals(24, new DataIOSerializer(DataIOSerializer.SERIALIZATION_ALL).estimatedBytes(holder, 0, 1000));
	}

	static class Refusing {
		int value = 1;

		Refusing() {
			// The constructor always throws, so createObject must build the object without running
			// it; field initialisers run inside constructors, so value stays 0 rather than 1.
			throw new IllegalStateException();
		}
	}

	@Test
	public void anInterfaceLeavesObjectsStillMadeWithoutConstructors() throws Exception {
		try {
			// An interface has no implementation to instantiate, so a RuntimeException is
			// expected.
			SerializationUtil.createObject(Runnable.class);
			fail();
		} catch (RuntimeException expected) {
		}
		assertEquals(0, ((Refusing) SerializationUtil.createObject(Refusing.class)).value);
	}

	@Test(timeout = 10000)
	public void aReaderWaitsOnTheReadLockUntilWoken() throws Exception {
		final SynchronizedLockRW lock = new SynchronizedLockRW().addReadLockedCode();
		final boolean[] done = new boolean[1];
		// Wakes the lock every 10 ms until done, so a wake sent before the main thread starts
		// waiting is not the only one.
		Thread waker = new Thread() {
			public void run() {
				while (!done[0]) {
					lock.read.wakeAllNow();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		lock.read.lock();
		waker.start();
		// The read lock is held before waiting; true means the waiter was woken before the 5000 ms
		// limit.
		assertTrue(lock.read.releaseLockAndWait(5000));
		lock.read.unlock();
		done[0] = true;
		// join makes sure the waker has stopped before the test ends.
		waker.join();
	}
}
