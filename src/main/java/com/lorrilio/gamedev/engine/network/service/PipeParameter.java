package com.lorrilio.gamedev.engine.network.service;

import java.io.Serializable;

/**
 * Parameter of a pipe request, holding the client id and the pipe
 * session id.
 */
@SuppressWarnings("serial")
public class PipeParameter implements Serializable {

	/**
	 * Both ids are 0 until assigned; the fields are public and mutable.
	 */
	public int clientId;
	public int pipeSessionId;

}
