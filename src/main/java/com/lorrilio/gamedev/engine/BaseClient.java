package com.lorrilio.gamedev.engine;

import com.lorrilio.gamedev.engine.network.ClosedException;
import com.lorrilio.gamedev.engine.network.NetworkConfig;
import com.lorrilio.gamedev.engine.network.NetworkException;
import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;
import com.lorrilio.gamedev.engine.network.PipeReader;
import com.lorrilio.gamedev.engine.network.PipeWriter;
import com.lorrilio.gamedev.engine.network.RemoteException;
import com.lorrilio.gamedev.engine.network.TimeOutException;
import com.lorrilio.gamedev.engine.network.UnexpectedException;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketDone;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketException;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketPipeMode;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketPipeRMISync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketPipeRMISyncAck;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMI;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMISync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketSync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketSyncAck;
import com.lorrilio.gamedev.engine.network.service.NetworkService;
import com.lorrilio.gamedev.engine.network.service.NetworkServiceStub;
import com.lorrilio.gamedev.engine.network.service.Pipe;
import com.lorrilio.gamedev.engine.network.service.PipeParameter;
import com.lorrilio.gamedev.engine.network.service.PipeUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Network client used to connect with network server ({@link BaseServer}).<p>
 * This implementation has two network connection status, normal mode and pipe mode.
 * normal mode, network operate in RMI like connection. Sending network packet
 * from client to server and vice versa. While in pipe mode, network connection only
 * receive some raw bytes from other client (or for client may be from server too).<br>
 * Pipe mode is usefull for big size data transmission (for example when servicing big
 * file transmission), this will make some other network packet transmission could 
 * work in parallel.
 * 
 * @see BaseServer
 * @see #changeToPipeMode()
 */
public abstract class BaseClient<S extends NetworkService> {
	
	private static class NetworkAck {
		
		public boolean completed;
	}
	
	private static class NetworkResponse {
		
		public boolean completed;
		
		public NetworkPacket response;
		
		public IOException exception;
	}
	
	// whether this connection has received client id
	private boolean hasClientID = false;
	
	private volatile boolean networkThreadRunning, networkRunning;
	
	protected boolean pipeMode;
	
	private int clientID = -1, groupID = -1;
	
	private String groupName = null;
	
	private Object info;
	
	protected long lastPing = System.currentTimeMillis(), lastReceivedPing;
	
	private int pingTime = NetworkConfig.DEFAULT_AUTO_PING_TIME;
						// Time interval in millisecond
	
	private boolean connected = true;
	
	private transient ClientListener clientListener = null;
	
	private AtomicInteger packetIdCounter = new AtomicInteger(new Random().nextInt(Short.MAX_VALUE*2) - Short.MAX_VALUE);
	
	private Map<Short, NetworkAck> workerSync = new ConcurrentHashMap<Short, NetworkAck>(); 
	
	private Map<Short, NetworkAck> workerSyncAck = new ConcurrentHashMap<Short, NetworkAck>();
	
	private Map<Short, NetworkResponse> workerResponse = new ConcurrentHashMap<Short, NetworkResponse>();
	
	private Map<Short, Object> workerSendResponse = new ConcurrentHashMap<Short, Object>();
	
	private final Object sendResponseAck = new Object();
	
	private Map<Integer, NetworkServiceStub.ServiceInfo> mapServiceInfo = new ConcurrentHashMap<Integer, NetworkServiceStub.ServiceInfo>();
	
	private Map<Integer, Pipe> workerPipe = new ConcurrentHashMap<Integer, Pipe>();
	
	private AtomicInteger pipeIdCounter = new AtomicInteger(new Random().nextInt());
	
	private NetworkServiceStub clientService;
	
	private S remoteService;
	
	protected BaseServer server;
	
	private PacketManager packetManager;
	
	private ExecutorService executors;
	
	private Thread networkThread;
	
	private PipeWriter pipeWriter;
	
	private PipeReader pipeReader;
	
	protected BaseClient(BaseServer server) {
		this.server = server;
		packetManager = server.getPacketManager();
		executors = server.getExecutors();
		pipeWriter = createPipeWriter();
		pipeReader = createPipeReader();
	}
	
	/**
	 * Create a new client for connecting to server with the specified
	 * packet handler.
	 * 
	 * @param packetManager the packet manager
	 */
	public BaseClient(PacketManager packetManager) {
		this.packetManager = packetManager;
		executors = Executors.newCachedThreadPool();
		pipeWriter = createPipeWriter();
		pipeReader = createPipeReader();
	}
	
	protected short nextPacketId() {
		int pid = packetIdCounter.getAndIncrement();
		if (pid >= Short.MAX_VALUE) {
			if(pid == Short.MAX_VALUE) {
				packetIdCounter.set(-Short.MAX_VALUE);
			} else {
				// wait until the thread that hit the limit has wrapped the counter
				int next;
				do {
					next = packetIdCounter.getAndIncrement();
				} while (next > pid);
				pid = next;
			}
		}
		return (short)pid;
	}
	
	/**
	 * The other connection may store the pipe a little later, so this polls every 100 ms for up
	 * to {@link NetworkConfig#DEFAULT_SYNC_TIMEOUT}; an interrupt ends the wait.
	 */
	protected Pipe getPipeSession(Integer pipeSessionId) {
		long end = System.currentTimeMillis() + NetworkConfig.DEFAULT_SYNC_TIMEOUT;
		while (System.currentTimeMillis() < end) {
			Pipe p = workerPipe.get(pipeSessionId);
			if(p == null) {
				try { Thread.sleep(100); } catch(InterruptedException e) { Thread.currentThread().interrupt(); break; }
			}
			if(p != null) return p;
		}
		throw new RuntimeException("No pipe session: " + pipeSessionId);
	}
	
	/**
	 * Do not use this. This method is used only when preparing an rmi method parameter when
	 * sending service using network RMI.
	 * 
	 * @param args the rmi method arguments, the pipe argument is replaced in place
	 * @param pipeParameterIndex index of the pipe argument within <code>args</code>
	 * @param fromServiceRequest to know this invocation is intended for service providing.
	 * @return the connection used by the pipe, or null if none is involved
	 * @throws IOException 
	 */
	public BaseClient createPipeSession(Object[] args, int pipeParameterIndex, boolean fromServiceRequest) throws IOException {
		
		BaseClient conn = null;
		
		try {
			
			if(fromServiceRequest) {
				PipeParameter pipeParam = (PipeParameter) args[pipeParameterIndex];
				
				if(server == null) { // client side
					
					//connect to server on new connection
					conn = newConnection(); //connect
					conn.startNetwork();
					conn.changeToPipeRMI(pipeParam.clientId, pipeParam.pipeSessionId, false);
					
					//sync with server
					NetworkPacketPipeRMISyncAck packet = new NetworkPacketPipeRMISyncAck();
					packet.clientPipeSessionId = pipeParam.pipeSessionId;
					packet.serverPipeSessionId = clientID;
					sendPacketWaitForResponse(packet);
					
					Pipe pipe = PipeUtil.createPipe(conn);
					
					args[pipeParameterIndex] = pipe; //normalize arguments
					
				} else { //server side
					
					//sync with client
					NetworkPacketPipeRMISyncAck packet = new NetworkPacketPipeRMISyncAck();
					packet.clientPipeSessionId = pipeParam.pipeSessionId;
					packet.serverPipeSessionId = clientID;
					sendPacketWaitForResponse(packet);
					
					Pipe pipe = getPipeSession(pipeParam.pipeSessionId);
					
					args[pipeParameterIndex] = pipe; //normalize arguments
					
					conn = server.getClient(pipe.getPipeClientId());
				}
				
			} else {
				Pipe pipe = (Pipe) args[pipeParameterIndex];
				
				if(pipe == null) throw new NullPointerException(Pipe.class.getCanonicalName() + " must not null");
				
				PipeParameter pipeParam = new PipeParameter();
				
				if(server != null) {
					pipeParam.clientId = clientID;
					pipeParam.pipeSessionId = pipeIdCounter.getAndIncrement();
					if(workerPipe.containsKey(pipeParam.pipeSessionId)) {
						throw new RuntimeException("Connection is busy");
					}
					workerPipe.put(pipeParam.pipeSessionId, pipe);
				} else {
					pipeParam.pipeSessionId = pipeIdCounter.getAndIncrement();
					if(workerPipe.containsKey(pipeParam.pipeSessionId)) {
						throw new RuntimeException("Connection is busy");
					}
					workerPipe.put(pipeParam.pipeSessionId, pipe);
				}
				
				args[pipeParameterIndex] = pipeParam;
			}
			return conn;
		} catch (IOException ioe) {
			if(conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ee) {
					
				}
			}
			throw ioe;
		} catch (Exception e) {
			if(conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ee) {
					
				}
			}
			throw new IOException(e);
		}
	}
	
	/**
	 * Creates new connection to the server. This new connection parameters
	 * (e.g.: host, port) is the same as original connection.<br>
	 * This new connection will not make original connection disconnected.
	 * Disconnection must be performed separately.
	 * 
	 * @return new connection
	 * @throws IOException
	 */
	public abstract BaseClient newConnection() throws IOException;
	
	/**
	 * Gets the network thread of this connection. 
	 * <p>
	 * <b>Note:</b>
	 * <br> Method {@link #startNetwork()} must be called before calling this method.
	 * 
	 * @return the network thread, or null if the network has not been started
	 * 
	 * @see #startNetwork()
	 */
	public Thread getNetworkThread() {
		return networkThread;
	}
	
	/**
	 * Start new network thread for this connection. The thread repeatedly
	 * calls {@link #update()} until the network is stopped or an error occurs.
	 * 
	 * @throws RuntimeException if network thread is already exist, or if called on server side
	 * 
	 * @see #stopNetwork()
	 * @see #getNetworkThread()
	 */
	public void startNetwork() {
		if(server != null) {
			throw new RuntimeException("Only on client side");
		}
		synchronized(this) {
			if (networkThread != null) {
				throw new RuntimeException("Network thread is already exists");
			}
			networkRunning = true;
			networkThreadRunning = true;
			
			networkThread = new Thread(new Runnable() {
				public void run() {
					while(networkThreadRunning) {
						Thread.yield();
						try {
							update();
						} catch (Throwable t2) {
							receivedRemoteException(IOException.class.isAssignableFrom(t2.getClass())?(IOException)t2:new IOException(t2), false);
							t2.printStackTrace();
							break;
						}
					}
					networkRunning = false;
					wakeResponses();
					if(networkThreadRunning) {
						stopNetwork();
					}
				}
			});
			networkThread.start();
		}
	}
	
	/**
	 * Stops the network thread associated with this connection. 
	 * <p>
	 * If this connection is disconnected,
	 * then the corresponding network thread is already stopped so calling this
	 * method will simply do nothing.
	 * <p>
	 * When the thread has been requested to stop, calls to the stopNetwork method
	 * has no further effect. However, the thread may not immediately terminate.
	 * The Thread object for the network thread may not be garbage collected 
	 * until the thread is actually terminated, or until the thread is not
	 * used anymore (not referenced by its {@link #getNetworkThread()}).
	 * 
	 * @see #startNetwork()
	 * @see #getNetworkThread()
	 */
	protected void stopNetwork() {
		if(server != null) {
			throw new RuntimeException("Only on client side");
		}
		synchronized(this) {
			if(!networkThreadRunning) return;
			networkThreadRunning = false;
		}
		try {
			Thread.sleep(200);
		} catch(InterruptedException e) {}
		
		if(networkRunning) {
			try {
				stopNetworkImpl();
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(networkRunning) {
				networkThread.interrupt();

				int trial = 0;
				while(networkRunning && ++trial <= 20) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	protected abstract void stopNetworkImpl();
	
	public void update() throws IOException {
		if (pingTime != -1 && System.currentTimeMillis() - lastPing > pingTime) {
			// automatically sends ping every pingTime millisecond
			// (NetworkConfig.DEFAULT_AUTO_PING_TIME by default)
			lastPing = System.currentTimeMillis();
			ping();
		}
	}
	
	public void sendPacketWaitForAck(NetworkPacket packet) throws IOException {
		sendPacketWaitForAck(packet, NetworkConfig.DEFAULT_SYNC_TIMEOUT);
	}
	
	public void sendPacketWaitForAck(NetworkPacket packet, int timeout) throws IOException {
		
		short packetId = nextPacketId();
		
		packet.packetId = packetId;
		
		NetworkAck na = new NetworkAck();
		workerSync.put(packetId, na);
		
		try {
			
			sendPacket(packet);
			
			synchronized (na) {
				if (!na.completed) {
					try {
						na.wait(timeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
						if (!na.completed) throw new NetworkException("Connection interrupted").getInstance();
					}
				}
			}
		} finally {
			workerSync.remove(packetId);
		}
		
		if(!na.completed) throw new TimeOutException("Packet time out " + timeout + "ms").getInstance();
		
		//send ack to server/client, this will make server/client can continue
		NetworkPacketSyncAck syncAck = new NetworkPacketSyncAck();
		syncAck.packetId = packetId;
		sendPacket(syncAck);
	}
	
	public NetworkPacket sendPacketWaitForResponse(NetworkPacket packet) throws IOException {
		return sendPacketWaitForResponse(packet, NetworkConfig.DEFAULT_SYNC_TIMEOUT);
	}
	
	public NetworkPacket sendPacketWaitForResponse(NetworkPacket packet, int timeout) throws IOException {
		
		short packetId = nextPacketId();
		
		packet.packetId = packetId;
		
		NetworkAck na = new NetworkAck();
		workerSync.put(packetId, na);
		
		try {
			sendPacket(packet);
			synchronized (na) {
				if (!na.completed) {
					try {
						na.wait(timeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
						if (!na.completed) throw new NetworkException("Connection interrupted").getInstance();
					}
				}
			}
		} finally {
			workerSync.remove(packetId);
		}
		
		if(!na.completed) throw new TimeOutException("Packet time out " + timeout + "ms").getInstance();
		
		NetworkPacketSyncAck syncAck = new NetworkPacketSyncAck();
		syncAck.packetId = packetId;
		
		NetworkResponse nr = new NetworkResponse();
		workerResponse.put(packetId, nr);
		
		try {
			sendPacket(syncAck);
			
			synchronized (nr) {
				// a closed connection wakes no more responses: wakeResponses() ends the wait
				if (!nr.completed && isConnected()) {
					try {
						nr.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						if (!nr.completed) throw new NetworkException("Connection interrupted").getInstance();
					}
				}
			}
		} finally {
			workerResponse.remove(packetId);
		}
		
		if(nr.exception != null) {
			// inform about exception occured in packet receiver
			nr.exception.setStackTrace(new Exception().getStackTrace());
			receivedRemoteException(nr.exception, true);
			throw nr.exception;
		} else {
			if(!nr.completed) throw new NetworkException("Connection interrupted").getInstance();
			return nr.response;
		}
	}
	
	public void sendPacket(NetworkPacket packet) throws IOException {
		byte[] byteBuffer = packetManager.pack(packet);
		
		if (NetworkConfig.DEBUG) {
			if (packet.isDebugLog()) {
				System.out.println(">>> SEND packet to " + (server == null ? "Server" : getCompleteDetail()) + ", BYTELENGTH="
						+ byteBuffer.length);
				System.out.println(packetManager.getDataPacker().toReadableFormat(packet));
				System.out.println();
			}
		}
		
		sendPacketImpl(byteBuffer);
		
		// remove request state because this send is response
		if (packet.responseId != PacketManager.NULL_ID) workerSendResponse.remove(packet.responseId);
	}
	
	protected abstract void sendPacketImpl(byte[] data) throws IOException;
	
	public void ping() throws IOException {
		if(pipeMode) return;
		
		sendPacket(PacketManager.PING_INSTANCE);
	}
	
	/**
	 * Asks remote connection to change the connection mode to pipe mode.
	 * <p>
	 * In pipe mode, connection do not receives network packet anymore.
	 * Instead, all data read from connection is written in corresponding
	 * {@link #getPipeReader() pipe reader} of the connection.
	 * Also, all data written (using corresponding
	 * {@link #getPipeWriter() pipe writer} is send directly to remote 
	 * connection (data written using pipe writer of local connection will
	 * be readed by remote connection pipe reader).
	 * <p>
	 * The remote connection must respond to the request for this mode change,
	 * otherwise this pipe mode activation is failed.
	 * 
	 * @throws IOException
	 * 
	 * @see #changeToPipeMode(short, Object)
	 * @see #isPipeMode()
	 * @see #getPipeReader()
	 * @see #getPipeWriter()
	 * @see #endPipeMode()
	 */
	public void changeToPipeMode() throws IOException {
		changeToPipeMode((short)0, null);
	}
	
	/**
	 * Asks remote connection to change the connection mode to pipe mode with the
	 * specified parameter as additional information. These parameters, <code>pipeModeId</code>
	 * and <code>tag</code>, are sent to the remote connection with the request.
	 * <p>
	 * In pipe mode, connection do not receives network packet anymore.
	 * Instead, all data read from connection is written in corresponding
	 * {@link #getPipeReader() pipe reader} of the connection.
	 * Also, all data written (using corresponding
	 * {@link #getPipeWriter() pipe writer} is send directly to remote 
	 * connection (data written using pipe writer of local connection will
	 * be readed by remote connection pipe reader).
	 * <p>
	 * The remote connection must respond to the request for this mode change,
	 * otherwise this pipe mode activation is failed.
	 * 
	 * @param pipeModeId the pipe mode ID (not to be confused with packet ID)
	 * @param tag an additional information
	 * 
	 * @throws IOException
	 * 
	 * @see #changeToPipeMode()
	 * @see #isPipeMode()
	 * @see #getPipeReader()
	 * @see #getPipeWriter()
	 * @see #endPipeMode()
	 */
	public void changeToPipeMode(short pipeModeId, Object tag) throws IOException {
		NetworkPacketPipeMode packet = new NetworkPacketPipeMode();
		packet.pipeModeId = pipeModeId;
		packet.tag = tag;
		sendPacketWaitForResponse(packet);
		pipeMode = true;
	}
	
	protected void changeToPipeRMI(int clientId, int clientPipeSessionId, boolean clientRequest) throws IOException {
		NetworkPacketPipeRMISync packet = new NetworkPacketPipeRMISync();
		packet.clientId = clientId;
		packet.clientPipeSessionId = clientPipeSessionId;
		packet.clientRequest = clientRequest;
		sendPacketWaitForResponse(packet);
		pipeMode = true;
	}
	
	/**
	 * Swith current connection to normal from pipe mode.
	 * In normal mode, all data received by this connection is treated as 
	 * network packet.
	 * 
	 * @see #changeToPipeMode()
	 * @see #changeToPipeMode(short, Object)
	 * @see #isPipeMode()
	 * @see #getPipeReader()
	 * @see #getPipeWriter()
	 */
	public void endPipeMode() {
		pipeMode = false;
	}
	
	public PipeWriter getPipeWriter() {
		return pipeWriter;
	}
	
	public PipeReader getPipeReader() {
		return pipeReader;
	}
	
	/**
	 * Gets whether this connection is in pipe mode.
	 * @return true if connection is currently in pipe mode, or false is connection
	 * is in normal mode (in normal mode, connection treat all data readed as network packet).
	 * 
	 * @see #changeToPipeMode()
	 * @see #changeToPipeMode(short, Object)
	 * @see #getPipeReader()
	 * @see #getPipeWriter()
	 */
	public boolean isPipeMode() {
		return pipeMode;
	}
	
	protected abstract PipeWriter createPipeWriter();
	
	protected abstract PipeReader createPipeReader();
	
	public abstract boolean isConnected();
	
	public void disconnect() throws IOException {
		synchronized(this) {
			if(!connected) return;
			connected = false;
		}
		
		if(networkThreadRunning) stopNetwork();
		
		if(server != null) {
			for(Pipe p : workerPipe.values()) {
				BaseClient cl = server.getClient(p.getPipeClientId());
				if(cl != null) cl.silentDisconnect();
			}
			
			server.removeClient(this);
		}
		
		disconnectImpl();
		wakeResponses();
		if(server == null) executors.shutdownNow();
		
		ClientListener listener = clientListener;
		if(listener != null) listener.clientDisconnected();
	}
	
	/**
	 * Wakes every call still waiting for its response once the connection is closed; one with
	 * neither response nor exception ends as interrupted.
	 */
	private void wakeResponses() {
		for(NetworkResponse nr : workerResponse.values()) {
			synchronized(nr) {
				nr.notify();
			}
		}
	}
	
	public void silentDisconnect() {
		try {
			disconnect();
		} catch(Exception e) {}
	}
	
	protected abstract void disconnectImpl() throws IOException;
	
	protected void receivedPacket(final byte[] byteBuffer) throws IOException {
		
		// inform auto ping that this connection alive
		lastReceivedPing = System.currentTimeMillis();
		
		final NetworkPacket packetReceived = packetManager.unpack(byteBuffer);
		
		if (NetworkConfig.DEBUG) {
			if (packetReceived.isDebugLog()) {
				System.out.println("<<< RECEIVED packet from " + (server == null ? "Server" : getCompleteDetail()) + ", BYTELENGTH="
						+ byteBuffer.length);
				System.out.println(packetManager.getDataPacker().toReadableFormat(packetReceived));
				System.out.println();
			}
		}
		
		switch(packetReceived.getID()) {
		case -32004: { // exception response
			if(packetReceived.responseId == PacketManager.NULL_ID) {
				executors.execute(new Runnable() {
					public void run() {
						receivedRemoteException(constructException(packetReceived), false);
					}
				});
			} else {
				NetworkResponse nr = workerResponse.get(packetReceived.responseId);
				if(nr != null) {
					synchronized(nr) {
						nr.exception = constructException(packetReceived);
						nr.completed = true;
						nr.notify();
					}
				} else {
					executors.execute(new Runnable() {
						public void run() {

							receivedRemoteException(constructException(packetReceived), false);
						}
					});
				}
			}
		} return;
		case -32003: { // response done
			NetworkResponse nr = workerResponse.get(packetReceived.responseId);
			if(nr != null) {
				synchronized(nr) {
					nr.completed = true;
					nr.notify();
				}
			}
		} return;
		case -32002: { // sync ack
			NetworkAck na = workerSyncAck.get(packetReceived.packetId);
			if(na != null) {
				synchronized(na) {
					na.completed = true;
					na.notify();
				}
			} else {
				executors.execute(new Runnable() {
					public void run() {
						sendLocalException(packetReceived, new TimeOutException("Unable to process packet: " + packetReceived.packetId + " sync-ack time out (" + NetworkConfig.DEFAULT_SYNCACK_TIMEOUT + ")").getInstance());
					}
				});
			}
		} return;
		case -32001: { // sync
			NetworkAck na = workerSync.get(packetReceived.packetId);
			if(na != null) {
				synchronized(na) {
					na.completed = true;
					na.notify();
				}
			}
		} return;
		case -32000: { // ping
			if(server != null) {
				executors.execute(new Runnable() {
					public void run() {
						try {
							ping();
						} catch(Exception e) {
							e.printStackTrace();
							silentDisconnect();
						}
					}
				});
			}
		} return;
		}
		
		if(packetReceived.responseId != PacketManager.NULL_ID) {
			NetworkResponse nr = workerResponse.get(packetReceived.responseId);
			if(nr != null) {
				synchronized(nr) {
					nr.response = packetReceived;
					nr.completed = true;
					nr.notify();
				}
			}
		} else {
			executors.execute(new Runnable() {
				public void run() {
					receivedPacket(packetReceived);
				}
			});
		}
	}
	
	protected void receivedPacket(final NetworkPacket packetReceived) {
		
		// signals the sender that I have received his/her packet.
		if(packetReceived.packetId != PacketManager.NULL_ID) { // not a response
			short packetId = packetReceived.packetId;
			
			NetworkAck na = new NetworkAck();
			workerSyncAck.put(packetId, na);
			
			try {
				NetworkPacketSync sync = new NetworkPacketSync();
				sync.packetId = packetId;
				try {
					sendPacket(sync);
				} catch(IOException iae) {
					iae.printStackTrace();
					System.err.println("failed to send sync! stop processing networkpacket: " + packetReceived);
					return;
				}
				
				synchronized(na) {
					if(!na.completed) {
						try {
							na.wait(NetworkConfig.DEFAULT_SYNCACK_TIMEOUT);
						} catch (InterruptedException e) {
							e.printStackTrace();
							System.err.println("Connection interrupted");
						}
					}
				}
			} finally {
				workerSyncAck.remove(packetId);
			}
			
			if(!na.completed) {
				// sender did not acknowledge the sync in time, do not process the packet
				System.err.println("!!!!!!failed to get sync-ack (" + packetId + ")!!! stop processing networkpacket: " + packetReceived);
				return;
			}
			
			if(packetReceived.getID() == -32010) { //Pipe Mode request packet
				System.out.println("request pipe mode received");
				NetworkPacketDone npDone = new NetworkPacketDone();
				npDone.responseFor(packetReceived);
				
				try {
					sendPacket(npDone);
				} catch(IOException iae) {
					iae.printStackTrace();
					silentDisconnect();
					return;
				}
				
				pipeMode = true;
			} else if(packetReceived.getID() == -32011) { //Pipe Mode RMI sync packet
				
				System.out.println("request pipe mode rmi received");
				NetworkPacketDone npDone = new NetworkPacketDone();
				npDone.responseFor(packetReceived);
				
				try {
					sendPacket(npDone);
				} catch(IOException iae) {
					iae.printStackTrace();
					silentDisconnect();
					return;
				}
				
				pipeMode = true;
				
				NetworkPacketPipeRMISync sync = (NetworkPacketPipeRMISync)packetReceived;
				
				if(sync.clientRequest == false) { //server ask client to connect
					try {
						Pipe pipe = (Pipe) server.getClient(sync.clientId).workerPipe.get(sync.clientPipeSessionId);
						PipeUtil.setRemotePipe(pipe, this);
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else { // client ask server to connect
					try { //put pipe
						Pipe pipe = PipeUtil.createPipe(this);
						server.getClient(sync.clientId).workerPipe.put(sync.clientPipeSessionId, pipe);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				return;
			} else if(packetReceived.getID() == -32012) { //Pipe Mode RMI sync ack packet
				
				NetworkPacketPipeRMISyncAck sync = (NetworkPacketPipeRMISyncAck)packetReceived;
				
				if(server != null) {
					try {
						
						NetworkPacketDone npDone = new NetworkPacketDone();
						npDone.responseFor(packetReceived);
						
						try {
							sendPacket(npDone);
						} catch(IOException iae) {
							iae.printStackTrace();
							silentDisconnect();
							return;
						}
						
						Pipe pipe = workerPipe.get(sync.clientPipeSessionId);
						
						PipeUtil.processRemotePipe(pipe);
						
					} catch(IOException ioe) {
						ioe.printStackTrace();
					}
				} else {
					BaseClient clone = null;
					try {
						clone = newConnection();
						clone.startNetwork();
						clone.changeToPipeRMI(sync.serverPipeSessionId, sync.clientPipeSessionId, true);

						System.out.println("connected: client pipe");

						NetworkPacketDone npDone = new NetworkPacketDone();
						npDone.responseFor(packetReceived);

						try {
							sendPacket(npDone);
						} catch(IOException iae) {
							iae.printStackTrace();
							silentDisconnect();
							return;
						}

						PipeReader reader = clone.getPipeReader();
						PipeWriter writer = clone.getPipeWriter();
						
						Pipe pipe = workerPipe.get(sync.clientPipeSessionId);

						PipeUtil.processRemotePipe(pipe, reader, writer);

					} catch (IOException nce) {
						nce.printStackTrace();
					} finally {
						System.out.println("stopping client pipe: " + clone);
						if(clone != null) {
							try {
								clone.disconnect();
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}
					}
				}
				return;
			} else {
				workerSendResponse.put(packetId, sendResponseAck);
			}
		}
		
		// Service packets are handled by the registered service,
		// other packets go to the connection listener
		if(server == null) {
			//client side
			switch(packetReceived.getID()) {
				
				case -32007: { // service retrieve
					try {
						clientService.executeService(mapServiceInfo.get(0), this, (NetworkPacketRMI) packetReceived);
						finishPacketReceived(packetReceived);
					} catch(Exception e) {
						sendLocalException(packetReceived, e);
						break;
					}
				} break;
				
				case -32006: { // service sync ack
					System.out.println("receive rmi sync ack");
				} break;
				
				case -32005: { // service sync
					try {
						NetworkServiceStub.ServiceInfo si = clientService.syncService(this, (NetworkPacketRMISync) packetReceived);
						
						mapServiceInfo.put(0, si);
						
						finishPacketReceived(packetReceived);
					} catch(Exception e) {
						sendLocalException(packetReceived, e);
						break;
					}
				} break;
				
				default:
					ClientListener cl = clientListener;
					if(cl != null) {
						try {
							cl.packetReceived(packetReceived);
							finishPacketReceived(packetReceived);
						} catch(Exception e) {
							sendLocalException(packetReceived, e);
						}
					}
			}
		} else {
			//server side
			switch(packetReceived.getID()) {
				
				case -32007: { // service retrieve
					try {
						
						NetworkPacketRMI rmi = (NetworkPacketRMI) packetReceived;
						
						server.getService(rmi.serviceNum).executeService(mapServiceInfo.get((int)rmi.serviceNum), this, rmi);
						
						finishPacketReceived(packetReceived);
					} catch(Exception e) {
						sendLocalException(packetReceived, e);
						break;
					}
				} break;
				
				case -32006: { // service sync ack
					System.out.println("receive rmi sync ack");
				} break;
				
				case -32005: { // service sync
					try {
						NetworkPacketRMISync rmisync = (NetworkPacketRMISync) packetReceived;
						NetworkServiceStub.ServiceInfo si = server.getService(rmisync.serviceNum).syncService(this, rmisync);
						
						mapServiceInfo.put((int)rmisync.serviceNum, si);
						
						finishPacketReceived(packetReceived);
					} catch(Exception e) {
						sendLocalException(packetReceived, e);
						break;
					}
				} break;
				
				default:
					ServerListener sl = server.getServerListener();
					if(sl != null) {
						try {
							sl.packetReceived(this, packetReceived.getID(), packetReceived);
							finishPacketReceived(packetReceived);
						} catch(ClosedException e) {
							System.err.println("Connection closed by remote host");
							silentDisconnect();
						} catch(Exception e) {
							sendLocalException(packetReceived, e);
						}
					}
			}
		}
	}
	
	protected void finishPacketReceived(NetworkPacket packetReceived) {
		if(packetReceived.packetId != PacketManager.NULL_ID) {
			if(workerSendResponse.get(packetReceived.packetId) != null) {
				workerSendResponse.remove(packetReceived.packetId);
				sendLocalException(packetReceived, new RemoteException(packetReceived.getClass().getCanonicalName() + " wait for response return no response").getInstance());
			}
		}
	}
	
	protected void sendLocalException(NetworkPacket packetReceived, Exception ex) {
		// To avoid this case: java.lang.reflect.InvocationTargetException, 
		// find the deepest exception cause
		while(true) {
			Throwable t = ex.getCause();
			if(t == null || !(t instanceof Exception)) break;
			ex = (Exception) t;
		}
		
		if(server != null) {
			ServerListener sl = server.getServerListener();
			if(sl != null) {
				try {
					sl.localNetworkException(this, ex);
				} catch(Exception ee) {
					ee.printStackTrace();
				}
			}
		} else {
			ClientListener cl = clientListener;
			if(cl != null) {
				try {
					cl.localNetworkException(ex);
				} catch(Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		
		NetworkPacketException np = new NetworkPacketException();
		np.responseFor(packetReceived);
		np.exceptionClassName = ex.getClass().getName();
		np.exceptionMessage = ex.getMessage();
		
		try {
			sendPacket(np);
		} catch(Exception ee) {
			ee.printStackTrace();
			silentDisconnect();
		}
	}
	
	protected void receivedRemoteException(IOException ex, boolean fromResponse) {
		if(server != null) {
			ServerListener sl = server.getServerListener();
			if(sl != null) {
				try {
					sl.remoteNetworkException(this, ex, fromResponse);
				} catch(Exception ee) {
					ee.printStackTrace();
				}
			}
		} else {
			ClientListener cl = clientListener;
			if(cl != null) {
				try {
					cl.remoteNetworkException(ex, fromResponse);
				} catch(Exception ee) {
					ee.printStackTrace();
				}
			}
		}
	}
	
	private IOException constructException(NetworkPacket packetReceived) {
		IOException ex = null;
		String exMessage = null,
			   exClassName = null;
		try {
			NetworkPacketException ne = (NetworkPacketException) packetReceived;
			
			exClassName = ne.exceptionClassName;
			
			if(exClassName == null) {
				return new UnexpectedException("Unknown exception on remote packet").getInstance();
			}
			
			exMessage = ne.exceptionMessage;

			Class cl = Class.forName(exClassName);

			if(NetworkConfig.SERVICE_AS_JAVA_RMI) {
				if(java.rmi.RemoteException.class.isAssignableFrom(cl)) {
					// class is a subclass of java.rmi.RemoteException
					
					if(exMessage == null) ex = (IOException) cl.newInstance();
					else ex = (IOException) cl.getConstructor(new Class[] { String.class }).newInstance(new Object[] { exMessage });
				} else {
					ex = new java.rmi.RemoteException(exClassName + (exMessage == null?"":": " + exMessage));
				}
			} else {
				if(IOException.class.isAssignableFrom(cl)) {
					
					// any IOException class is recreated as is
					
					if(exMessage == null) ex = (IOException) cl.newInstance();
					else ex = (IOException) cl.getConstructor(new Class[] { String.class }).newInstance(new Object[] { exMessage });
				} else {
					ex = new RemoteException(exClassName + (exMessage == null?"":": " + exMessage)).getInstance();
				}
			}
		} catch(Exception ee) {
			System.err.println("Failed to construct exception: " + ee + " " + ee.getMessage());
		}
		
		if(ex == null) {
			// When unable to construct
			return new UnexpectedException("Unknown exception on remote packet - " + exClassName + (exMessage != null?": " + exMessage:"")).getInstance();
		}
		
		return ex;
	}
	
	/**
	 * Gets the auto ping interval time in milliseconds. Auto ping in {@link
	 * #update()} method, ping is sended when more than pingTime milliseconds
	 * have passed since {@link #lastPing}.
	 * If this value is <i>-1</i>, then ping will not be triggered in
	 * {@link #update()} method.
	 * By default, auto ping time is {@link NetworkConfig#DEFAULT_AUTO_PING_TIME}
	 * milliseconds.
	 * 
	 * @return the auto ping interval time in millisecond
	 * 
	 * @see #setPingTime(int)
	 */
	public int getPingTime() {
		return pingTime;
	}
	
	/**
	 * Changes the auto ping interval time in milliseconds. To disable auto ping parameter,
	 * you can set this value to <i>-1</i> (default value is {@link
	 * NetworkConfig#DEFAULT_AUTO_PING_TIME}). Auto ping in 
	 * {@link #update()} method, ping is sended when more than pingTime milliseconds
	 * have passed since {@link #lastPing}.
	 * 
	 * @param pingTime the auto ping interval time in millisecond
	 * 
	 * @see #getPingTime()
	 */
	public void setPingTime(int pingTime) {
		this.pingTime = pingTime;
	}
	
	/**
	 * Gets the unique client id of this connection.
	 * <p>
	 * Method initially returns <i>-1</i> until a client id has been set.
	 * 
	 * @return the client id of this connection
	 */
	public int getClientID() {
		return clientID;
	}
	
	/**
	 * Sets the client id of this connection to specified one.
	 * 
	 * @param clientID the client id
	 */
	protected void setClientID(int clientID) {
		this.clientID = clientID;
		hasClientID = true;
		
		if(NetworkConfig.DEBUG) {
			System.out.println("========================");
			System.out.println("CONNECTED CLIENT ID: " + clientID);
			System.out.println("========================");
		}
	}
	
	/**
	 * Gets the additional information object that has been 
	 * previously {@link #setInfo(Object) set}.
	 * <p>
	 * This information object is used by server to identify
	 * this connection and able to be used as keeping the reference.
	 * The information object never be interpreted by remote server and
	 * client connection. 
	 * <p>
	 * This information has not any sense on client side.
	 * 
	 * @return the additional connection information
	 * 
	 * @see #setInfo(Object)
	 */
	public Object getInfo() {
		return info;
	}
	
	/**
	 * Sets the additional connection information to be 
	 * used by server.
	 * 
	 * @param info the additional information
	 * 
	 * @see #getInfo()
	 */
	public void setInfo(Object info) {
		this.info = info;
	}
	
	public boolean isGroupName(String name) {
		return groupName == name || (groupName != null && name != null && groupName.equals(name));
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	/**
	 * Returns the group id of this connection.
	 * <br>
	 * This has not any sense on the client side, it will return -1 all the time.
	 * 
	 * @return the group id of this connection. If there is no group, then this method
	 * will return -1.
	 */
	public int getGroupID() {
		return groupID;
	}
	
	/**
	 * Sets group id of this connection.<br>
	 * Associate a connection to a group.
	 * 
	 * @param groupID the group id
	 * 
	 * @see #getGroupID()
	 */
	public void setGroupID(int groupID) {
		this.groupID = groupID;
		
	}
	
	public void setGroup(int groupID, String groupName) {
		this.groupID = groupID;
		this.groupName = groupName;
	}
	
	void clearGroup() {
		groupName = null;
		groupID = -1;
	}
	
	public abstract String getDetail();
	
	/**
	 * Gets a description of the remote end of this connection. This is used for debugging only.
	 * 
	 * @return the remote connection description
	 */
	public abstract String getRemoteDetail();
	
	public String getCompleteDetail() {
		StringBuffer sb = new StringBuffer();
		sb.append("Client ID "); 
		if(hasClientID) sb.append(clientID);
		else sb.append("[no-id]");
		sb.append(" ");
		sb.append("[");
		if(server != null) {
			String gn = getGroupName();
			if(gn == null) gn = "[no-group]";
			sb.append("group=");
			sb.append(gn);
			sb.append("; ");
		}
		sb.append(getRemoteDetail());
		if(getInfo() != null) {
			sb.append("; info=");
			sb.append(getInfo());
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Get the time the last packet was received, in milliseconds.
	 * @return the time of the last received packet
	 */
	public long getLastReceivedPing() {
		return lastReceivedPing;
	}
	
	/**
	 * Gets the listener of this connection. Previously set listener
	 * by {@link #setClientListener(ClientListener) setClientListener()}
	 * can be retrieved again using this method.
	 * 
	 * @return the client listener, initially returns <i>null</i>
	 */
	public ClientListener getClientListener() {
		return clientListener;
	}

	/**
	 * Sets client listener of this connection, to be used for processing
	 * some of the received packet.
	 * <p>
	 * On client side, received packets that are not service packets are passed to
	 * this listener.
	 * 
	 * @param clientListener the client listener
	 */
	public void setClientListener(ClientListener clientListener) {
		this.clientListener = clientListener;
	}

	public void registerService(NetworkService service) {
		clientService = new NetworkServiceStub(this, service);
	}
	
	public void registerService(NetworkService service, Class<? extends NetworkService> intf) {
		clientService = new NetworkServiceStub(this, service, intf);
	}
	
	public NetworkService pullRemoteService(int serviceNumber, Class<? extends NetworkService> type) throws IOException {
		
		if(serviceNumber < 0) throw new IllegalArgumentException("NetworkService is started from 0");
		if(serviceNumber > Byte.MAX_VALUE) throw new IllegalArgumentException("Max NetworkService is " + Byte.MAX_VALUE);
		
		NetworkService service = new NetworkServiceStub(this, (byte) serviceNumber, type).getService();
		
		return service;
	}
	
	public S pullService(Class<S> intf) throws IOException {
		remoteService = (S) pullRemoteService(0, intf);
		return remoteService;
	}
	
	public S pullService(int serviceNumber, Class<S> intf) throws IOException {
		remoteService = (S) pullRemoteService(serviceNumber, intf);
		return remoteService;
	}

	public S getService() {
		return remoteService;
	}
	
	/**
	 * Get the packet manager used by this connection.
	 * @return the packet manager
	 */
	protected PacketManager getPacketManager() {
		return packetManager;
	}
	
	protected ExecutorService getExecutors() {
		return executors;
	}
	
	public boolean isServerSide() {
		return server != null;
	}
}
