package com.lorrilio.gamedev.engine;

import com.lorrilio.gamedev.engine.common.SynchronizedLockRW;
import com.lorrilio.gamedev.engine.network.NetworkConfig;
import com.lorrilio.gamedev.engine.network.PacketManager;
import com.lorrilio.gamedev.engine.network.service.NetworkService;
import com.lorrilio.gamedev.engine.network.service.NetworkServiceStub;
import com.lorrilio.gamedev.engine.network.service.Pipe;
import com.lorrilio.gamedev.engine.network.service.PipeUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for a server that keeps connected clients by id, registered service stubs and a network
 * thread that calls update() in a loop. The client maps are guarded by lockClient. Connect and
 * disconnect events reach the listener through the executor.
 */
public abstract class BaseServer {

    // ------------------------------------------------------------------------
    // Member

    /** Contain all {@link BaseClient} on this server, key format: <code>Integer</code>.*/
    /*readonly*/ private Map<Integer, BaseClient> mapClient;
    
    /** Contain all {@link BaseClient} group by its id group, key format: <code>String</code>,
     * value format <Map<Integer, BaseClient>>*/
    /*readonly*/ private Map<String, Map<Integer, BaseClient>> mapClientGroup;
    
    /** Unique id generator for each connected client */
    private int uniqueClientID;
    
    private boolean connected;
    private volatile boolean networkRunning;
    
    /**
     * Read into a local before each use so a concurrent setServerListener cannot turn it null
     * between the check and the call.
     */
    private transient ServerListener serverListener = null;

    private ExecutorService executors;
    
    private SynchronizedLockRW lockClient;
    
    /*readonly*/ private PacketManager packetManager;
    private volatile boolean networkThreadRunning;
    
    private Thread networkThread;
    
    private AtomicInteger pipeIdCounter;
    private Map<Integer, Pipe> workerPipe;
    
    /**
     * Pipe ids come from a counter seeded with a random int, and they wrap past Integer.MAX_VALUE
     * to negatives. An id still held by an earlier session fails with "Server is busy" instead of
     * being replaced.
     */
    protected Integer createPipeSession(Pipe wp) {
        Integer id= pipeIdCounter.getAndIncrement();
        
        if(workerPipe.containsKey(id)) throw new RuntimeException("Server is busy");
        
        workerPipe.put(id, wp);
        
        return id;
    }
    
    /**
     * A key mapped to null means the session exists but its pipe is not ready, so this polls every
     * 100 ms. It throws once the key is absent or the thread is interrupted. The pipe is handed out
     * once: its session ends here.
     */
    protected Pipe getPipeSession(Integer pipeSessionId) {
        
        while(workerPipe.containsKey(pipeSessionId)) {
            
            Pipe wp= workerPipe.get(pipeSessionId);
            
            if(wp==null) {
                try {
                    Thread.sleep(100);
                }catch(InterruptedException ie){
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            if(wp!=null) return workerPipe.remove(pipeSessionId);
        }
        
        throw new RuntimeException("No pipe session: "+pipeSessionId);
    }
    
    
    protected void storePipe(Integer pipeSessionId, BaseClient bc) throws IOException {
        Pipe wp= null;
        
        try {
            wp= workerPipe.get(pipeSessionId);
            // the session's pipe reads and writes through bc
            if(wp!=null) PipeUtil.setRemotePipe(wp, bc);
        }finally {
            if(wp==null) bc.silentDisconnect();
        }
    }
    
    // ------------------------------------------------------------------------
    // Constructor
    
    /**
     * Creates a server that uses the specified packet manager.
     * The network thread is started separately by {@link #startNetwork()}.
     */
    public BaseServer(PacketManager pm) {
        mapClient= new HashMap();
        mapClientGroup= new HashMap();
        uniqueClientID= 0;
        // Starts true so that disconnect() runs its body only once.
        connected= true;
        executors= Executors.newCachedThreadPool();
        lockClient= new SynchronizedLockRW(false);
        // Starts empty so the first registered service gets index 0.
        serverService= new NetworkServiceStub[0];
        
        workerPipe= Collections.synchronizedMap(new HashMap());
        pipeIdCounter= new AtomicInteger(new Random().nextInt());
        
        packetManager= pm;
    }
    
    
    // ------------------------------------------------------------------------
    // Methods ---------------------------------------------------------------
    
    public Thread getNetworkThread() {
        return networkThread;
    }
    
    public void startNetwork() {
    	synchronized(this) {
    		// networkThread is never cleared, so a server's network thread can be started only
    		// once.
    		if(networkThread!=null) throw new RuntimeException("Network thread is already exists");
	        networkRunning=true;
	        networkThreadRunning= true;
	        networkThread= new Thread(new Runnable() {
	        	public void run() {
	        		 while(networkThreadRunning) {
	        			 // update() may return at once (the default does nothing), so yield keeps
	        			 // the loop from starving other threads.
	        			 Thread.yield();
	        			 try {
	        				 update();
	        			 }catch(Exception e) {
	        				 System.err.println("Exception on server: "+e);
	        				 ServerListener sl= serverListener;
	        				 if(sl!=null) {
	        					 try {
	        						 sl.localNetworkException(null, e);
	        					 }catch(Exception ex) {
	        						 ex.printStackTrace();
	        					 }
	        				 }
	        			 }
	        			 catch(Throwable t) {
	        				 // Errors other than Exception end the loop after the listener has
	        				 // been told.
	        				 t.printStackTrace();
	        				 ServerListener sl= serverListener;
	        				 if(sl!=null) {
	        					 try {
	        						 sl.localNetworkException(null, new Exception(t));
	        					 }catch(Exception ex) {
	        						 ex.printStackTrace();
	        					 }
	        				 }
	        				 break;
	        			 }
	        		 }
	        		 
	        		 // stopNetwork polls this flag to learn that the loop has ended.
	        		 networkRunning= false;
	        		 
	        		 System.out.println("network thread end: "+networkThreadRunning);
	        		 // Still true only when the loop ended on an error. A stop request has already
	        		 // cleared it and does the shutdown itself.
	        		 if(networkThreadRunning) stopNetwork(); 
	        	}
	        });
	        networkThread.start();
    	}
    }
    
    public void update() throws IOException{}
    
    /**
     * Stops the loop and gives it 200 ms to notice, then calls stopNetworkImpl and interrupts the
     * thread, waiting up to 20 x 100 ms for it to end. disconnect() runs afterwards whether or not
     * the thread ended.
     */
    public void stopNetwork() {
    	synchronized(this) {
    		int count;
    		synchronized(this) {
    			if(!networkThreadRunning) return;
    			networkThreadRunning= false;
    		}
    		
    		try {
    			Thread.sleep(200);
    		}catch(InterruptedException e) {}
    		
    		if(networkRunning) {
    			try {
    				stopNetworkImpl();
    			}catch(Exception e) {e.printStackTrace();}
    			
    			if(networkRunning) {
    				networkThread.interrupt();
    				count= 0;
    				// wait up to about two seconds for the network thread to end
    				while(networkRunning && ++count <= 20) {
    					try {
    						Thread.sleep(100);
    					}catch(InterruptedException e) {}
    				}
    			}
    		}
    		
    		try {
    			disconnect();
    		}catch(IOException io) {
    			io.printStackTrace();
    		}
    		
    	}
        
    }
    
    protected abstract void stopNetworkImpl();
    
    protected abstract void disconnectImpl() throws IOException;
    
    
    /**
     * Disconnects this server.
     * 
     * <ul>
     * <li>Stops the network thread if it is still running.</li>
     * 
     * <li>Disconnects all connected clients silently, without sending any packet
     *     to them, and clears the client lists.</li>
     * 
     * <li>Calls {@link #disconnectImpl()}, shuts down the listener executor and
     *     notifies the listener that the server has been disconnected.</li>
     * </ul>
     */
    public void disconnect() throws IOException {
        synchronized(this) {
        	if(!connected) return;
        	connected= false;
        }
        
        // stopNetwork calls back into disconnect, which returns at once because connected is
        // already false.
        if(networkThreadRunning) stopNetwork();
        
        BaseClient[] bc;
        lockClient.lock();try{
        	
        	// Disconnects all clients
        	Collection<BaseClient> col= mapClient.values();
        	// Clients are copied and the maps cleared under the lock, so silentDisconnect below
        	// runs without holding lockClient.
        	bc= col.toArray(new BaseClient[col.size()]);
        	
        	mapClient.clear();
        	mapClientGroup.clear();
        	
        }finally {
        	lockClient.unlock();
        }
        
        
        for(int i=0;i<bc.length;i++) {
            bc[i].silentDisconnect();
        }
        
        disconnectImpl();
        // -----------------------
        
        // Stop pending listener notifications
        executors.shutdownNow();
        
        ServerListener sl= serverListener;
        if(sl!=null) {
        	// Called on the disconnecting thread, not on the executor, which is already shut down.
        	sl.serverDisconnected();
        }
        
    }
    
    /**
     * Add a new <code>BaseClient</code> to client's list, giving it a unique
     * client id, and notifies the listener about the connection.
     */
    protected void addClient(final BaseClient cl) {
        // The id is chosen and stored under the same lock, so two clients cannot receive the same
        // free id.
        lockClient.lock();try{
        	
	        int id= getUniqueClientID();
	        cl.setClientID(id);
	        mapClient.put(id, cl);
	        
        }finally {
        	lockClient.unlock();
        }
        
        final ServerListener sl= serverListener;
        if(sl!=null) {
        	// The listener is called asynchronously. With a cached pool, clientConnected and a
        	// later clientDisconnected for the same client may run in either order.
        	executors.execute(new Runnable() {
        		public void run() {
        			sl.clientConnected(cl);
        		}
        	});
        }
    }
    
    /**
     * Removes a specified <code>BaseClient</code> from client's list.
     * <p>
     * 
     * @return <code>true</code> if the specified <code>BaseClient</code> is
     * the part of the client's list and now removed from the list; return
     * <code>false</code> if the specified <code>BaseClient</code> is not the part
     * of the client's list.
     */
    protected boolean removeClient(final BaseClient cl) {
    	
    	boolean success;
    	
        lockClient.lock();try{
        	int id=cl.getClientID();
        	// Removal is by the client's id. Only an actual removal triggers the debug output and
        	// the clientDisconnected event.
        	success= mapClient.remove(id)!=null;
        }finally {
        	lockClient.unlock();
        }
        
        if(success) {
        	if(NetworkConfig.DEBUG)
        		try {
        			System.out.println("========================");
        			System.out.println("DISCONNECTED: "+cl.getClientID()+" - "+cl.getCompleteDetail());
            		System.out.println("========================");
        		}catch(Exception ign){}
        	final ServerListener sl= serverListener;
            if(sl!=null) {
            	executors.execute(new Runnable() {
            		public void run() {
		                sl.clientDisconnected(cl);
            		}
            	});
            }
        }
        return success;
    }
    
    public BaseClient getClient(int id) {
    	BaseClient bc;
    	lockClient.lock();try{
    		bc= mapClient.get(id);
    	}finally {
    		lockClient.unlock();
    	}
    	return bc;
    }
    
    /**
     * Caller must hold lockClient. Ids run from 1 to Integer.MAX_VALUE and skip ids in use. After
     * MAX_VALUE the next id is 1 again, so 0 is never returned.
     */
    private int getUniqueClientID() {
        while(true) {
        	if(uniqueClientID==Integer.MAX_VALUE)
        		uniqueClientID=0;
        	
            int id= ++uniqueClientID;
            
            if(mapClient.get(id)==null)
                return id;
        }
    }
    
    
    /**
     * Returns all connected clients on this server.
     *
     */
    public BaseClient[] getClients() {
    	lockClient.read.lock();try{
    		Collection<BaseClient> c= mapClient.values();
    		// Returns a snapshot: an empty server gives an empty array, and later changes do not
    		// affect it.
    		BaseClient bc[]= c.toArray(new BaseClient[c.size()]);
    		return bc;
    	}finally {
    		lockClient.read.unlock();
    	}
    }
    
    /**
     * Register basic server service.
     * 
     * @param basic the basic service.
     * @return return unique index to identify the service.
     */
    public synchronized int registerService( NetworkService basic) {
    	return addService(new NetworkServiceStub(null, basic));
    }
    
    /**
     * Register basic server service using a specified service class.
     * 
     * @param basic the basic service.
     * @param cls the class for this service
     * @return unique index to identify the service.
     */
    public synchronized int registerService(NetworkService basic, Class<? extends NetworkService> cls) {
    	return addService(new NetworkServiceStub(null, basic, cls));
    }
    
    /**
     * Grows by copying into an array one longer. The new stub's index is the old length, so the
     * third service gets 2.
     */
    private synchronized int addService(NetworkServiceStub nss) {
        int length= serverService.length;
        NetworkServiceStub[] service= new NetworkServiceStub[length+1];
        
        if(length>0) System.arraycopy(serverService, 0, service, 0, length);
        
        serverService= service;
        
        serverService[length]= nss;
        return length;
    }
    
    
    protected NetworkServiceStub getService(byte index) {
        // With a byte index only stubs 0 to 127 are reachable. A negative byte throws
        // ArrayIndexOutOfBoundsException.
        return serverService[index];
    }
    
    /**
     * Accesses the server listener currently associated with this server.
     */
    public ServerListener getServerListener() {
        return serverListener;
    }
    
    /**
     * Sets a server listener to listening server's information.
     */
    public void setServerListener(ServerListener listener) {
        serverListener= listener;
    }
    
    
    public abstract String getDetail();
    
    private NetworkServiceStub[] serverService;

	protected PacketManager getPacketManager() {
		return packetManager;
	}

	protected ExecutorService getExecutors() {
		// The executor is shut down by disconnect(), after which tasks submitted to it are
		// rejected.
		return executors;
	}

}
