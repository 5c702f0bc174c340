package com.lorrilio.gamedev.engine;

import com.lorrilio.gamedev.engine.network.NetworkPacket;

import java.io.IOException;
import java.util.EventListener;

/**
 * The interfaces listener when communicating with server.
 * <p>
 * Developer who wants to be notified about server's activities should
 * implement this class.
 */
public interface ClientListener extends EventListener {
    
    /**
     * Called when any packet received from server.
     * The logic to interpret the data is up to the developer.
     */
    void packetReceived(NetworkPacket packet) throws IOException;
    
    
    /**
     * Called when this client has been disconnected.
     */
    void clientDisconnected();
    
    
    /**
     * Unlike remoteNetworkException, no shouldDisconnect flag is passed, so whether to keep using
     * the client is left to the implementer.
     */
    void localNetworkException(Exception e);
    
    /**
     * 
     * @param e
     * @param shouldDisconnect If true, should stop using the client
     */
    void remoteNetworkException(Exception e, boolean shouldDisconnect);
    
}
