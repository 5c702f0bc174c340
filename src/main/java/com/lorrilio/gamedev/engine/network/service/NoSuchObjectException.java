/*
 * Remote exception raised for an unknown method id or an argument mismatch while executing a
 * service call.
 */
package com.lorrilio.gamedev.engine.network.service;

import com.lorrilio.gamedev.engine.network.NetworkConfig;
import com.lorrilio.gamedev.engine.network.RemoteException;

import java.io.IOException;

public class NoSuchObjectException extends RemoteException {

    public NoSuchObjectException() {
        super();
    }

    public NoSuchObjectException(String s) {
        super(s);
    }

    public NoSuchObjectException(String s, Throwable ex) {
        super(s, ex);
    }

    public NoSuchObjectException(Throwable t) {
        super(t);
    }

    @Override
    public IOException getInstance() {
        // In Java RMI mode returns a new java.rmi.NoSuchObjectException built from the message
        // alone, so any cause is left out; otherwise returns this object.
        if (NetworkConfig.SERVICE_AS_JAVA_RMI) {
            return new java.rmi.NoSuchObjectException(this.getMessage());
        } else {
            return this;
        }
    }
}
