package com.lorrilio.gamedev.engine.network;

/**
 * A packet or call that the engine did not expect.
 */
public class UnexpectedException extends NetworkException {

	public UnexpectedException() {
		super();
	}

	public UnexpectedException(String message) {
		super(message);
	}
}
