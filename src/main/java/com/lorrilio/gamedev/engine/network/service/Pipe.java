package com.lorrilio.gamedev.engine.network.service;

import com.lorrilio.gamedev.engine.network.PipeReader;
import com.lorrilio.gamedev.engine.network.PipeWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A pipe exchanges data with a remote client.
 * It has 2 end points:
 * <ul>
 * 	<li />{@link #getReader}, the input data from the remote client
 * 	<li />{@link #getWriter}, the output data to the remote client
 * </ul>
 * <p>
 * The pipe is associated with the client id {@link #getPipeClientId}.
 */
public abstract class Pipe {
	
	/**
	 * Null until initPipe is called; the end methods use both, so initPipe must run first.
	 */
	private PipeReader reader;
	private PipeWriter writer;
	private int pipeClientId;
		
	/**
	 * A pipe made this way has client id 0.
	 */
	public Pipe() { this(0); }
	
	public Pipe(int pipeClientId) {
		this.pipeClientId = pipeClientId;
	}

	/**
	 * Gets the reader for the pipe.
	 */
	public PipeReader getReader() {
		return reader;
	}
	
	/**
	 * Gets the writer for the pipe.
	 */
	public PipeWriter getWriter() {
		return writer;
	}
		
	/**
	 * Sets the reader and writer for the pipe.
	 * This method should be called before {@link #processPipe processPipe}
	 * is called.
	 */
	protected void initPipe(PipeReader reader, PipeWriter writer) {
		this.reader = reader;
		this.writer = writer;
	}
	
	/*
	 * Defined ending packet value (byte 255)
	 * PipeSessionId and ClientId are not needed.
	 * 
	 * Reads the other side's ending packet first, then answers with ours.
	 */
	protected void endPipe() throws IOException {
		PipeReader reader = getReader();
		PipeWriter writer = getWriter();
		
		// One side must call endPipe and the other endProcessPipe: if both read first, each waits
		// for a byte the other never sends.
		ByteBuffer temp = ByteBuffer.allocate(1);
		
		// wait for the other side's ending packet
		reader.readByte(temp);
		
		// write our ending packet
		writer.writeValues(temp, (byte)0xFF);
	}
	
	/*
	 * Defined ending packet value (byte 255)
	 * PipeSessionId and ClientId are not needed.
	 * 
	 * Writes our ending packet first, then waits for the other side's.
	 */
	protected void endProcessPipe() throws IOException {
		// Counterpart of endPipe; PipeUtil.processRemotePipe ends with this one.
		PipeReader reader = getReader();
		PipeWriter writer = getWriter();
		
		// The same one-byte buffer serves the write and then the read.
		ByteBuffer temp = ByteBuffer.allocate(1);
		
		// write our ending packet
		writer.writeValues(temp, (byte)0xFF);
		
		// wait for the other side's ending packet
		reader.readByte(temp);
		
	}

	/**
	 * Processes the pipe with read data from the remote client and write
	 * data to the remote client.
	 * 
	 * @param reader the reader, to read input data from the remote client
	 * @param writer the writer, to write output data to the remote client
	 * 
	 * @exception IOException if an I/O error occurs
	 */
	protected abstract void processPipe(PipeReader reader, PipeWriter writer) 
		throws IOException;
	
	//#### Methods for Clients ####
	
	/**
	 * Gets the client id associated with this pipe.
	 */
	public int getPipeClientId() { return pipeClientId; }
	
}
