package com.lorrilio.gamedev.engine.network;

import java.io.IOException;

/**
 * Base of the engine's network errors. They are thrown through {@link #getInstance()}, which
 * gives the form the current {@link NetworkConfig} asks for.
 */
public class NetworkException extends IOException {

	public NetworkException() {
		super();
	}

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetworkException(Throwable cause) {
		super(cause);
	}

	public IOException getInstance() {
		return this;
	}
}
