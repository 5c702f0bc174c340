package com.lorrilio.gamedev.engine.network.service;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.network.PipeReader;
import com.lorrilio.gamedev.engine.network.PipeWriter;

import java.io.IOException;

/**
 * The utilities for pipe.
 */
public class PipeUtil {
	
	/**
	 * Creates a pipe that does nothing when processed, bound to the pipe
	 * reader and writer of the specified client and using the client's id
	 * as the pipe client id.
	 * <p>
	 * To write data, use {@link Pipe#getWriter Pipe.getWriter}.
	 * To read data, use {@link Pipe#getReader Pipe.getReader}.
	 */
	public static Pipe createPipe(BaseClient client) {
		// processPipe is empty here; callers exchange data through the reader and writer directly.
		Pipe p = new Pipe(client.getClientID()) {
			@Override
			public void processPipe(PipeReader reader, PipeWriter writer) {
			}
		};
		// Bound before returning so the caller gets the client's reader and writer from the pipe.
		p.initPipe(client.getPipeReader(), client.getPipeWriter());
		
		return p;
	}
	
	/**
	 * Assigns the pipe for remote client using the specified reader and
	 * writer, and process the pipe.
	 * 
	 * @param pipe the pipe
	 * @param remoteReader the remote reader
	 * @param remoteWriter the remote writer
	 * @exception IOException if an I/O error occurs
	 */
	public static void processRemotePipe(Pipe pipe, PipeReader remoteReader, 
		PipeWriter remoteWriter) throws IOException {
		
		pipe.initPipe(remoteReader, remoteWriter);
		// The streams are set, the pipe does its work, then endProcessPipe sends the end byte and
		// waits for the remote one.
		pipe.processPipe(remoteReader, remoteWriter);
		pipe.endProcessPipe();
	}

	/**
	 * Assigns the pipe for remote client using the reader and writer object
	 * of the specified remote client.
	 * 
	 * @param pipe the pipe to assign to the remote client
	 * @param remoteClient the remote client with the pipe to assign
	 * @exception IOException if an I/O error occurs
	 */
	public static void setRemotePipe(Pipe pipe, BaseClient remoteClient) 
		throws IOException {
		// Only binds the streams; processing is left to processRemotePipe(Pipe).
		pipe.initPipe(remoteClient.getPipeReader(), 
				remoteClient.getPipeWriter());
	}

	/**
	 * Processes the pipe with its current reader and writer, then ends it.
	 * 
	 * @param pipe the pipe to process
	 * @exception IOException if an I/O error occurs
	 */
	public static void processRemotePipe(Pipe pipe) throws IOException {
		// Relies on an earlier initPipe, for example via setRemotePipe; otherwise processPipe gets
		// null streams.
		pipe.processPipe(pipe.getReader(), pipe.getWriter());
		pipe.endProcessPipe();
	}

	private PipeUtil() {}
	
}
