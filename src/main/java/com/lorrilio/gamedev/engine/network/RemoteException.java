/*
 * Carries an error from the remote end of a service call. getInstance gives this exception itself,
 * or, when NetworkConfig.SERVICE_AS_JAVA_RMI is set, a java.rmi.RemoteException with the same
 * message and cause.
 */
package com.lorrilio.gamedev.engine.network;

import java.io.IOException;

/**
 * An error raised by the remote end of a service call.
 */
public class RemoteException extends NetworkException {

	public RemoteException() {
		super();
	}

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteException(Throwable cause) {
		super(cause);
	}

	@Override
	public IOException getInstance() {
		if (NetworkConfig.SERVICE_AS_JAVA_RMI) {
			return new java.rmi.RemoteException(getMessage(), getCause());
		}
		return this;
	}
}
