package com.lorrilio.gamedev.engine.network;

/**
 * The connection was closed by the remote end.
 */
public class ClosedException extends NetworkException {

	public ClosedException() {
		super();
	}

	public ClosedException(String message) {
		super(message);
	}
}
