/*
 * Remote exception, thrown through getInstance, when one peer's service or method version is below
 * the other's required minimum; constructors pass straight through.
 */
package com.lorrilio.gamedev.engine.network.service;

import com.lorrilio.gamedev.engine.network.RemoteException;

public class InvalidVersionException extends RemoteException {

    public InvalidVersionException() {
        super();
    }

    public InvalidVersionException(String msg) {
        super(msg);
    }

    public InvalidVersionException(String msg, Throwable t) {
        super(msg, t);
    }

    public InvalidVersionException(Throwable t) {
        super(t);
    }

}
