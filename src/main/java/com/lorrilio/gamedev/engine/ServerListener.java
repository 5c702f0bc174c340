package com.lorrilio.gamedev.engine;

import com.lorrilio.gamedev.engine.network.NetworkPacket;

import java.io.IOException;
import java.util.EventListener;

/**
 * The interfaces listener when communicating with client's.
 * <p>
 * Developer who wants to be notified about client's activities should
 * implement this class and then attach it to the server using
 * <code>setServerListener</code> method.
 *
 * @see BaseServer#setServerListener(ServerListener) */
public interface ServerListener extends EventListener {
    
    /**
     * Called when any packet received from client.
     * The logic to interpret the data is up to the developer.
     * 
     * @param src source client
    */
    void packetReceived(BaseClient src, short id,  NetworkPacket pack) throws IOException;
    
    
    /**
     * Called when a new client has been connected.
     * <p>
     * The client has already been given a unique client id on this server.
     * @param bc the client who connects
     */
    void clientConnected(BaseClient bc);
    
    /**
     * Called when a client has been disconnected and removed from the server.
     * @param bc the client who disconnected
     */
    void clientDisconnected(BaseClient bc);
    
    
    /**
     * Called once, from disconnect(), after all clients were silently disconnected and removed and
     * the listener executor was shut down.
     */
    void serverDisconnected();
    
    
    /**
     * src is null for exceptions thrown by the server's own network loop. Errors other than
     * Exception arrive wrapped in an Exception.
     */
    void localNetworkException(BaseClient src, Exception e);
    
    /**
     * 
     * @param e
     * @param shouldDisconnect If true, should stop using the client
     */
    void remoteNetworkException(BaseClient src, Exception e, boolean shouldDisconnect);
}
