/*
 * Packs packets with standard Java object serialization, optionally gzipped, and needs no id
 * registry. No header records the compression, so both ends must use the same compressionType,
 * which starts as GZIP. unpack limits the classes a stream can name through
 * DataIOSerializer.allowedClass.
 */
package com.lorrilio.gamedev.engine.network.packer;

import com.lorrilio.gamedev.engine.network.DataPacker;
import com.lorrilio.gamedev.engine.network.NetworkConfig;
import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PackerSerialization implements DataPacker {
    private final int COMPRESSION_BUFFER_SIZE = NetworkConfig.COMPRESSION_BUFFER_SIZE;
    private byte compressionType;

    public PackerSerialization() {
        this.compressionType = PacketManager.COMPRESSION_GZIP;
    }

    @Override
    public byte[] pack(NetworkPacket packet) throws IOException {
        ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
        ObjectOutputStream output;
        // Any value other than COMPRESSION_GZIP, COMPRESSION_DEFAULT included, writes
        // uncompressed.
        if (this.compressionType == PacketManager.COMPRESSION_GZIP) {
            output = new ObjectOutputStream(new GZIPOutputStream(bufferOutput, COMPRESSION_BUFFER_SIZE));
        } else {
            output = new ObjectOutputStream(bufferOutput);
        }
        try {
            output.writeObject(packet);
            output.flush();
            // Closing before toByteArray writes the gzip trailer; output is nulled so finally does
            // not close it again.
            output.close();
            output = null;
            return bufferOutput.toByteArray();
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    @Override
    public NetworkPacket unpack(byte[] data) throws IOException {
        ByteArrayInputStream bufferInput = new ByteArrayInputStream(data);
        InputStream in = this.compressionType == PacketManager.COMPRESSION_GZIP ? new GZIPInputStream(bufferInput, COMPRESSION_BUFFER_SIZE) : bufferInput;
        ObjectInputStream input;
        try {
            input = new ObjectInputStream(in) {
                // only the classes that DataIOSerializer lets a peer name are read
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
                    return DataIOSerializer.allowedClass(desc.getName());
                }
            };
        } catch (IOException ex) {
            // The ObjectInputStream constructor reads the stream header, so a bad or empty array
            // fails here, and the underlying stream has to be closed by hand.
            in.close();
            throw ex;
        }
        try {
            return (NetworkPacket) input.readObject();
        } catch (ClassNotFoundException ex) {
            throw new IOException(ex);
        } finally {
            input.close();
        }
    }

    public byte getCompressionType() {
        return this.compressionType;
    }

    public void setCompressionType(byte compressionType) {
        this.compressionType = compressionType;
    }

    @Override
    public String toReadableFormat(NetworkPacket packet) {
        // String.valueOf turns a null packet into "null" rather than throwing.
        return String.valueOf(packet);
    }
}
