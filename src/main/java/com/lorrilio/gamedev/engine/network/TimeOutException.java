package com.lorrilio.gamedev.engine.network;

/**
 * A packet was not answered in time.
 */
public class TimeOutException extends NetworkException {

	public TimeOutException() {
		super();
	}

	public TimeOutException(String message) {
		super(message);
	}
}
