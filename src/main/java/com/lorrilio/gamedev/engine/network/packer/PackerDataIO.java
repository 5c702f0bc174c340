/*
 * Turns network packets into byte arrays and back, using a registry that maps short ids to packet
 * classes and to per-id compression rules. Each packed message is a big-endian short id, one
 * compression byte, and then the body written by DataIOSerializer, gzipped when that byte is
 * COMPRESSION_GZIP; the ping id is sent as the id alone. A packet must be registered before pack
 * or unpack sees its id, either through the core set the constructor adds, through registerPacket
 * or through reflection in registerPackets. Compression is chosen per packet at pack time, and
 * when DEBUG_SERIALIZATION is on the streams are wrapped in adapters that print each primitive
 * value.
 */
package com.lorrilio.gamedev.engine.network.packer;

import com.lorrilio.gamedev.engine.network.DataPacker;
import com.lorrilio.gamedev.engine.network.NetworkConfig;
import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;
import com.lorrilio.gamedev.engine.network.packet.NetworkObject;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketDone;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketException;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketPipeMode;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketPipeRMISync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketPipeRMISyncAck;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMI;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMIResponse;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMISync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMISyncAck;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketSync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketSyncAck;
import com.lorrilio.gamedev.engine.network.packet.NetworkPing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PackerDataIO implements DataPacker {

	/**
	 * RMI and RMI-response packets whose estimated size reaches this threshold are gzipped.
	 */
	private final int MAX_NON_COMPRESSED_SIZE = NetworkConfig.MAX_NON_COMPRESSED_SIZE;
	/**
	 * Buffer size handed to the gzip streams in compress and decompress.
	 */
	private final int COMPRESSION_BUFFER_SIZE = NetworkConfig.COMPRESSION_BUFFER_SIZE;

	/**
	 * Last-resort compression, used by pack when both the packet and its definition answer
	 * COMPRESSION_DEFAULT. The constructor sets GZIP and the setter refuses COMPRESSION_DEFAULT,
	 * so this always holds a concrete type.
	 */
	private byte defaultCompressionType;
	/**
	 * Registry from packet id to definition; registerPacket keeps its keys unique and never
	 * NULL_ID.
	 */
	private Map<Short, PacketDefinition> mapDefinition;
	private DataIOSerializer serializer;

	/**
	 * Holds what pack and unpack need for one id: the class the serializer reads and writes, the
	 * compression rule, and an optional label used by toReadableFormat.
	 */
	public static class PacketDefinition {
		public String description;
		public byte compressionType;
		private Class<? extends NetworkPacket> packetClass;

		public PacketDefinition(Class<? extends NetworkPacket> packetClass, byte type) {
			this.packetClass = packetClass;
			this.compressionType = type;
		}

		public PacketDefinition(Class<? extends NetworkPacket> packetClass) {
			this(packetClass, PacketManager.COMPRESSION_DEFAULT);
		}

		/**
		 * The base rule ignores the packet and returns the fixed type; anonymous subclasses in
		 * registerCorePackets override it to decide from the packet's content.
		 */
		public byte getCompressionType(NetworkPacket packet) {
			return compressionType;
		}
	}

	/**
	 * Core packets are registered here, so ids -32000 to -32008 and -32010 to -32012 are taken
	 * before user code can register its own.
	 */
	public PackerDataIO(DataIOSerializer serializer) {
		this.defaultCompressionType = PacketManager.COMPRESSION_GZIP;
		this.mapDefinition = new HashMap<>();
		this.serializer = serializer;
		// registering core packets
		registerCorePackets();
	}

	public PackerDataIO() {
		this(new DataIOSerializer());
	}

	protected void registerCorePackets() {
		registerPacket((short) -32000, NetworkPing.class);
		registerPacket((short) -32001, NetworkPacketSync.class);
		registerPacket((short) -32002, NetworkPacketSyncAck.class);
		registerPacket((short) -32003, NetworkPacketDone.class);
		registerPacket((short) -32004, NetworkPacketException.class);
		registerPacket((short) -32005, NetworkPacketRMISync.class);
		registerPacket((short) -32006, NetworkPacketRMISyncAck.class);
		// RMI calls get a rule based on content. A type set on the packet wins, and calls with
		// null or empty params are sent raw. Any other call is gzipped only when the serializer's
		// estimate, capped at MAX_NON_COMPRESSED_SIZE, reaches that limit or returns -1. An
		// estimate one byte below the limit gives COMPRESSION_NONE, and one equal to it gives
		// GZIP.
		PacketDefinition defRmi = new PacketDefinition(NetworkPacketRMI.class) {
			@Override
			public byte getCompressionType(NetworkPacket packet) {
				byte def = packet.getCompressionType();
				if (def != PacketManager.COMPRESSION_DEFAULT) {
					// not a default compression, use the packet's compression
					return def;
				}
				NetworkPacketRMI packetRMI = (NetworkPacketRMI) packet;
				if (packetRMI.params == null) {
					return PacketManager.COMPRESSION_NONE;
				}
				if (packetRMI.params.length == 0) {
					return PacketManager.COMPRESSION_NONE;
				}

				try {
					int maxSize = serializer.estimatedBytes(packet, 0, MAX_NON_COMPRESSED_SIZE);
					if (maxSize == -1) {
						return PacketManager.COMPRESSION_GZIP;
					} else {
						if (NetworkConfig.DEBUG_SERIALIZATION) {
							System.out.println("++++++++++++++++++++++++++++++ totalBytes = " + maxSize);
						}
						return (maxSize >= MAX_NON_COMPRESSED_SIZE) ? PacketManager.COMPRESSION_GZIP : PacketManager.COMPRESSION_NONE;
					}
				} catch (Exception ex) {
					if (NetworkConfig.DEBUG) {
						ex.printStackTrace();
					} else {
						System.err.println(ex);
					}
					// Returning COMPRESSION_DEFAULT on a failed estimate makes pack fall back to
					// defaultCompressionType, so the send does not fail.
					return PacketManager.COMPRESSION_DEFAULT;
				}
			}
		};
		registerPacket((short) -32007, defRmi);
		// Responses follow the same rule as calls, except that only a null response counts as
		// empty and is sent uncompressed.
		PacketDefinition defRmiRes = new PacketDefinition(NetworkPacketRMIResponse.class) {
			@Override
			public byte getCompressionType(NetworkPacket packet) {
				byte def = packet.getCompressionType();
				if (def != PacketManager.COMPRESSION_DEFAULT) {
					// not a default compression, use the packet's compression
					return def;
				}
				NetworkPacketRMIResponse packetRMIRes = (NetworkPacketRMIResponse) packet;
				if (packetRMIRes.response == null) {
					return PacketManager.COMPRESSION_NONE;
				}

				try {
					int maxSize = serializer.estimatedBytes(packet, 0, MAX_NON_COMPRESSED_SIZE);
					if (maxSize == -1) {
						return PacketManager.COMPRESSION_GZIP;
					} else {
						if (NetworkConfig.DEBUG_SERIALIZATION) {
							System.out.println("++++++++++++++++++++++++++++++ totalBytes = " + maxSize);
						}
						return (maxSize >= MAX_NON_COMPRESSED_SIZE) ? PacketManager.COMPRESSION_GZIP : PacketManager.COMPRESSION_NONE;
					}
				} catch (Exception ex) {
					if (NetworkConfig.DEBUG) {
						ex.printStackTrace();
					} else {
						System.err.println(ex);
					}
					return PacketManager.COMPRESSION_DEFAULT;
				}
			}
		};
		registerPacket((short) -32008, defRmiRes);
		registerPacket((short) -32010, NetworkPacketPipeMode.class);
		registerPacket((short) -32011, NetworkPacketPipeRMISync.class);
		registerPacket((short) -32012, NetworkPacketPipeRMISyncAck.class);
	}

	/**
	 * Scans a holder class in two passes. First come its public member classes that extend
	 * NetworkPacket; each is built through its no-argument constructor so that getID can be read.
	 * Then come its public static final short fields. Classes go first, so a constant whose value
	 * matches a registered class keeps that class. Constants with no class get a NetworkObject
	 * definition labelled with the field name. Any reflection failure, duplicate id or NULL_ID
	 * stops the scan with a RuntimeException, and registrations made before it stay in place.
	 */
	public void registerPackets(Class processor) {
		try {
			// Looked up once and invoked reflectively on each new instance; the result is unboxed
			// from Short.
			Method method = NetworkPacket.class.getMethod("getID");
			// register from internal packet
			Class[] classes = processor.getClasses();
			for (int i = 0; i < classes.length; i++) {
				if (NetworkPacket.class.isAssignableFrom(classes[i])) {
					// register the class
					registerPacket(((Short) method.invoke(classes[i].newInstance())).shortValue(), classes[i]);
				}
			}
			// register public static final short fields
			Field[] fields = processor.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				int mod = fields[i].getModifiers();
				if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
					// must be a public static final field
					if (fields[i].getType() == short.class) {
						// must be typed as short
						short id = fields[i].getShort(null);
						PacketDefinition packetDefinition = mapDefinition.get(id);
						if (packetDefinition == null) {
							// a packet is not registered with the id
							String description = fields[i].getName();
							registerPacket(id, NetworkObject.class).description = description;
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Rejects NULL_ID and any id already present, so a definition is never replaced. It is
	 * synchronized, so two concurrent registrations of one id cannot both pass the containsKey
	 * check.
	 */
	public synchronized void registerPacket(short id, PacketDefinition packetDefinition) {
		if (NetworkConfig.DEBUG) {
			System.out.println("Register ID " + id + " for packet " + packetDefinition.packetClass);
		}
		if (id == PacketManager.NULL_ID) {
			throw new RuntimeException("Can not register with PacketManager.NULL_ID: " + id);
		}
		if (mapDefinition.containsKey(id)) {
			throw new RuntimeException("ID " + id + " is already registered with " + mapDefinition.get(id));
		}
		mapDefinition.put(id, packetDefinition);
	}

	/**
	 * The compression rule comes from the public field types of the class, through
	 * getDefaultCompressionType(Class). The returned definition can still be changed, as
	 * registerPackets does with its description.
	 */
	public PacketDefinition registerPacket(short id, Class<? extends NetworkPacket> packetClass) {
		PacketDefinition pd = new PacketDefinition(packetClass, getDefaultCompressionType(packetClass));
		registerPacket(id, pd);
		return pd;
	}

	public PacketDefinition getPacketDefinition(short id) {
		return mapDefinition.get(id);
	}

	public void registerObjectIO(Class objType, DataIOSerializer.ObjectIO loader) {
		serializer.registerObjectIO(objType, loader);
	}

	/**
	 * Writes the id, the resolved compression byte and then the serialized body. The body stream
	 * is swapped for a gzip stream only after the compression byte, so the id and that byte always
	 * stay raw and unpack can read them before choosing how to read the rest. Any failure, an
	 * unregistered id included, reaches the caller as an IOException.
	 */
	@Override
	public byte[] pack(NetworkPacket packet) throws IOException {
		ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bufferOutput);

		try {
			short id = packet.getID();
			// Ping skips the registry lookup and the compression byte, so its message is exactly
			// two bytes; unpack answers it with a shared instance.
			if (id == -32000) {
				// write ping id only
				output.writeShort(id);
				output.flush();
				output.close();
				output = null;
				return bufferOutput.toByteArray();
			}

			PacketDefinition packetDefinition = mapDefinition.get(id);
			if (packetDefinition == null) {
				throw new RuntimeException("ID " + id + " has not been registered.\n"
								+ "Use registerPacket(short id, Class packetClass) to register the packet id");
			}

			// write packet id
			output.writeShort(id);

			// write packet compression
			byte compression = packet.getCompressionType();
			// Resolution order is the packet's own type, then its definition's rule, then
			// defaultCompressionType, so the byte written is never COMPRESSION_DEFAULT.
			if (compression == PacketManager.COMPRESSION_DEFAULT) {
				compression = packetDefinition.getCompressionType(packet);
				if (compression == PacketManager.COMPRESSION_DEFAULT) {
					compression = defaultCompressionType;
				}
			}
			output.writeByte(compression);
			if (compression == PacketManager.COMPRESSION_GZIP) {
				if (NetworkConfig.DEBUG || NetworkConfig.DEBUG_SERIALIZATION) {
					System.out.println("[GZIP COMPRESSION]");
				}
				// Closing this wrapper later finishes the gzip trailer and closes the buffer
				// stream beneath it.
				output = compress(output);
			}

			if (NetworkConfig.DEBUG_SERIALIZATION) {
				System.out.println("++++ START WRITING " + packet.getClass());
				// The logging adapter forwards the same calls as the plain path, so the bytes
				// written are identical either way.
				serializer.write(packetDefinition.packetClass, packet, new DataOutputStreamLog(output));
				System.out.println("**** FINISH WRITING " + packet.getClass());
			} else {
				serializer.write(packetDefinition.packetClass, packet, output);
			}
			// Close must run before toByteArray, or the gzip data would be cut short; nulling
			// output stops the finally block from closing it a second time.
			output.flush();
			output.close();
			output = null;
			return bufferOutput.toByteArray();
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Mirrors pack. It reads the id, answers ping at once, looks up the definition and then reads
	 * one compression byte. Only COMPRESSION_GZIP switches to a gzip stream; any other byte value
	 * means the body is read raw. Failures, an unknown id or truncated data included, are rethrown
	 * as IOException.
	 */
	@Override
	public NetworkPacket unpack(byte[] data) throws IOException {
		ByteArrayInputStream bufferInput = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(bufferInput);

		try {
			short idPacket = input.readShort();
			if (idPacket == -32000) {
				// ping packet
				input.close();
				input = null;
				return PacketManager.PING_INSTANCE;
			}

			PacketDefinition packetDefinition = mapDefinition.get(idPacket);
			if (packetDefinition == null) {
				throw new RuntimeException("ID " + idPacket + " has not been registered.\n"
								+ "Use registerPacket(short id, Class packetClass) to register the packet id");
			}

			// read compression type
			if (input.readByte() == PacketManager.COMPRESSION_GZIP) {
				if (NetworkConfig.DEBUG || NetworkConfig.DEBUG_SERIALIZATION) {
					System.out.println("[GZIP DECOMPRESSION]");
				}
				input = decompress(input);
			}

			NetworkPacket packet;
			if (NetworkConfig.DEBUG_SERIALIZATION) {
				System.out.println("++++ START READING " + packetDefinition.packetClass);
				packet = (NetworkPacket) serializer.read(packetDefinition.packetClass, new DataInputStreamLog(input));
				System.out.println("**** FINISH READING " + packetDefinition.packetClass);
			} else {
				packet = (NetworkPacket) serializer.read(packetDefinition.packetClass, input);
			}

			input.close();
			input = null;
			return packet;
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}

	/**
	 * Overridable hook; unpack depends on decompress undoing exactly what this produces.
	 */
	protected DataOutputStream compress(DataOutputStream dos) throws IOException {
		return new DataOutputStream(new GZIPOutputStream(dos, COMPRESSION_BUFFER_SIZE));
	}

	protected DataInputStream decompress(DataInputStream dis) throws IOException {
		return new DataInputStream(new GZIPInputStream(dis, COMPRESSION_BUFFER_SIZE));
	}

	public byte getDefaultCompressionType() {
		return defaultCompressionType;
	}

	public void setDefaultCompressionType(byte defaultCompressionType) {
		// Refusing COMPRESSION_DEFAULT keeps the final fallback in pack concrete.
		if (defaultCompressionType == PacketManager.COMPRESSION_DEFAULT) {
			throw new IllegalArgumentException("Default compression type must be defined, i.e: PacketManager.COMPRESSION_NONE or PacketManager.COMPRESSION.GZIP");
		}
		this.defaultCompressionType = defaultCompressionType;
	}

	/**
	 * In this class a description is set only for ids that registerPackets maps from constants, so
	 * most packets print as their own toString.
	 */
	@Override
	public String toReadableFormat(NetworkPacket packet) {
		String str = packet.toString();
		PacketDefinition pd = getPacketDefinition(packet.getID());
		if (pd != null && pd.description != null) {
			// prepend with description
			return "[" + pd.description + "]\n" + str;
		}
		return str;
	}

	/**
	 * Inspects only public fields, inherited ones included. The first array, or the first field of
	 * a type that is neither a primitive nor one of the eight boxed primitives, returns
	 * COMPRESSION_DEFAULT and leaves the choice to pack. A class with only int and Long fields, or
	 * with no public fields, gets COMPRESSION_NONE.
	 */
	public byte getDefaultCompressionType(Class packetClazz) {
		Field[] fields = packetClazz.getFields();
		for (int i = 0; i < fields.length; i++) {
			Class field = fields[i].getType();
			if (field.isArray()) {
				return PacketManager.COMPRESSION_DEFAULT;
			}
			if (field.isPrimitive()) {
				continue;
			}
			if (Integer.class == field) {
				continue;
			}
			if (Double.class == field) {
				continue;
			}
			if (Boolean.class == field) {
				continue;
			}
			if (Byte.class == field) {
				continue;
			}
			if (Long.class == field) {
				continue;
			}
			if (Float.class == field) {
				continue;
			}
			if (Short.class == field) {
				continue;
			}
			if (Character.class == field) {
				continue;
			}
			return PacketManager.COMPRESSION_DEFAULT;
		}
		// only primitive-like fields, no compression needed
		return PacketManager.COMPRESSION_NONE;
	}

	/**
	 * Computes the byte count writeUTF produces. Chars 0x0001 to 0x007F take one byte, 0x0000 and
	 * 0x0080 to 0x07FF take two, and higher chars take three, plus a two-byte length prefix. For
	 * "aé" that is 1 + 2 + 2 = 5. It returns -1 when the encoded length exceeds 65535, and its
	 * result is used only in debug output.
	 */
	private static int sizeUTF(String str) {
		int strlen = str.length();
		int utflen = 0;
		int c;

		/* use charAt instead of copying String to char array */
		for (int i = 0; i < strlen; i++) {
			c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		if (utflen > 65535) {
			return -1;
		}

		return utflen + 2;
	}

	/**
	 * Prints each typed write with its size in bytes and its value, passing the call on to the
	 * wrapped stream; raw byte writes and writeBytes pass through without logging.
	 */
	private static class DataOutputStreamLog implements DataOutput {

		private DataOutputStream dos;

		public DataOutputStreamLog(DataOutputStream dos) {
			this.dos = dos;
		}

		public void write(int b) throws IOException {
			dos.write(b);
		}

		public void write(byte[] b) throws IOException {
			dos.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			dos.write(b, off, len);
		}

		public void writeBoolean(boolean v) throws IOException {
			System.out.print("++++writeBoolean(1)=");
			dos.writeBoolean(v);
			System.out.println(v);
		}

		public void writeByte(int v) throws IOException {
			System.out.print("++++writeByte(1)=");
			dos.writeByte(v);
			System.out.println(v);
		}

		public void writeShort(int v) throws IOException {
			System.out.print("++++writeShort(2)=");
			dos.writeShort(v);
			System.out.println(v);
		}

		public void writeChar(int v) throws IOException {
			System.out.print("++++writeChar(2)=");
			dos.writeChar(v);
			System.out.println(v);
		}

		public void writeInt(int v) throws IOException {
			System.out.print("++++writeInt(4)=");
			dos.writeInt(v);
			System.out.println(v);
		}

		public void writeLong(long v) throws IOException {
			System.out.print("++++writeLong(8)=");
			dos.writeLong(v);
			System.out.println(v);
		}

		public void writeFloat(float v) throws IOException {
			System.out.print("++++writeFloat(4)=");
			dos.writeFloat(v);
			System.out.println(v);
		}

		public void writeDouble(double v) throws IOException {
			System.out.print("++++writeDouble(8)=");
			dos.writeDouble(v);
			System.out.println(v);
		}

		public void writeBytes(String s) throws IOException {
			dos.writeBytes(s);
		}

		public void writeChars(String s) throws IOException {
			System.out.print("++++writeChars=");
			dos.writeChars(s);
			System.out.println(s);
		}

		public void writeUTF(String str) throws IOException {
			System.out.print("++++writeUTF(" + sizeUTF(str) + ")=");
			dos.writeUTF(str);
			System.out.println(str);
		}
	}

	/**
	 * Reading counterpart of DataOutputStreamLog: it logs each typed read after delegating it,
	 * while readFully passes through without logging.
	 */
	private static class DataInputStreamLog implements DataInput {

		private DataInputStream dis;

		public DataInputStreamLog(DataInputStream dis) {
			this.dis = dis;
		}

		public void readFully(byte[] b) throws IOException {
			dis.readFully(b);
		}

		public void readFully(byte[] b, int off, int len) throws IOException {
			dis.readFully(b, off, len);
		}

		public int skipBytes(int n) throws IOException {
			System.out.print("skipBytes=");
			int skip = dis.skipBytes(n);
			System.out.println(skip);
			return skip;
		}

		public boolean readBoolean() throws IOException {
			System.out.print("++++readBoolean(1)=");
			boolean b = dis.readBoolean();
			System.out.println(b);
			return b;
		}

		public byte readByte() throws IOException {
			System.out.print("++++readByte(1)=");
			byte b = dis.readByte();
			System.out.println(b);
			return b;
		}

		public int readUnsignedByte() throws IOException {
			System.out.print("++++readUnsignedByte(1)=");
			int b = dis.readUnsignedByte();
			System.out.println(b);
			return b;
		}

		public short readShort() throws IOException {
			System.out.print("++++readShort(2)=");
			short b = dis.readShort();
			System.out.println(b);
			return b;
		}

		public int readUnsignedShort() throws IOException {
			System.out.print("++++readUnsignedShort(2)=");
			int b = dis.readUnsignedShort();
			System.out.println(b);
			return b;
		}

		public char readChar() throws IOException {
			System.out.print("++++readChar(2)=");
			char b = dis.readChar();
			System.out.println(b);
			return b;
		}

		public int readInt() throws IOException {
			System.out.print("++++readInt(4)=");
			int b = dis.readInt();
			System.out.println(b);
			return b;
		}

		public long readLong() throws IOException {
			System.out.print("++++readLong(8)=");
			long b = dis.readLong();
			System.out.println(b);
			return b;
		}

		public float readFloat() throws IOException {
			System.out.print("++++readFloat(4)=");
			float b = dis.readFloat();
			System.out.println(b);
			return b;
		}

		public double readDouble() throws IOException {
			System.out.print("++++readDouble(8)=");
			double b = dis.readDouble();
			System.out.println(b);
			return b;
		}

		public String readLine() throws IOException {
			System.out.print("++++readLine=");
			String s = dis.readLine();
			System.out.println(s);
			return s;
		}

		public String readUTF() throws IOException {
			// The size is printed after the read because it is computed from the decoded string.
			System.out.print("++++readUTF");
			String s = dis.readUTF();
			System.out.println("(" + sizeUTF(s) + ")=" + s);
			return s;
		}
	}
}
