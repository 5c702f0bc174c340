/*
 * Serializes object graphs as a tagged binary stream to a DataOutput, rebuilds them from a
 * DataInput, and estimates their size before sending. writeObject and readObject handle each value
 * as a tag byte plus payload. Objects go to an ObjectIO handler found by exact class: either a
 * hand-written packet handler registered at construction, or a reflection handler built and cached
 * on first use. A per-call bag list is shared by all steps: slot 0 holds class names already sent,
 * and later slots hold arrays, collections, maps and objects in first-seen order, so repeats and
 * cycles become an index. Reader and writer must fill the bag and visit fields in the same order.
 */
package com.lorrilio.gamedev.engine.network.packer;

import com.lorrilio.gamedev.engine.network.NetworkConfig;
import com.lorrilio.gamedev.engine.network.packet.NetworkObject;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketDone;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketException;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketPipeMode;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMI;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMIResponse;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMISync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMISyncAck;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketSync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketSyncAck;

import java.io.DataInput;
import java.io.DataOutput;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple Object Serializer based on java reflection and
 * {@link java.io.DataInput DataInput}/{@link java.io.DataOutput DataOutput}
 * as its writer and reader.
 */
public class DataIOSerializer {

	/**
	 * Tag codes 1 to 8 mark primitive values and 11 to 18 their boxed forms. Every tag fits in one
	 * byte, because writeObject writes it with writeByte and readObject compares it against the
	 * byte it reads.
	 */
	private static final int TYPE_INT = 1;
	private static final int TYPE_DOUBLE = 2;
	private static final int TYPE_BOOLEAN = 3;
	private static final int TYPE_BYTE = 4;
	private static final int TYPE_LONG = 5;
	private static final int TYPE_FLOAT = 6;
	private static final int TYPE_SHORT = 7;
	private static final int TYPE_CHAR = 8;

	/**
	 * Object Int class
	 */
	private static final int TYPE_OBJ_INT = 11; 

	/**
	 * Object Double class
	 */
	private static final int TYPE_OBJ_DOUBLE = 12; 

	/**
	 * Object Boolean class
	 */
	private static final int TYPE_OBJ_BOOLEAN = 13; 

	/**
	 * Object Byte class
	 */
	private static final int TYPE_OBJ_BYTE = 14; 

	/**
	 * Object Long class
	 */
	private static final int TYPE_OBJ_LONG = 15; 

	/**
	 * Object Float class
	 */
	private static final int TYPE_OBJ_FLOAT = 16; 

	/**
	 * Object Short class
	 */
	private static final int TYPE_OBJ_SHORT = 17;  

	/**
	 * Object Character class
	 */
	private static final int TYPE_OBJ_CHAR = 18; 

	/**
	 * Object String class
	 */
	private static final int TYPE_STRING = 20; 

	/**
	 * Object {@link java.util.Collection} class
	 */
	private static final int TYPE_COLLECTION = 21; 

	/**
	 * Object {@link java.util.Map} class
	 */
	private static final int TYPE_MAP = 22; 

	/**
	 * Complex Object class
	 */
	private static final int TYPE_OBJECT = 50; 

	/**
	 * NULL_TYPE is the tag for a null value, and ARRAY_TYPE, written as the byte -10, starts an
	 * array. NULL_ARRAY is not a tag: it is the int length AbstractObjectIO writes for a null
	 * array field, so an empty array (length 0) and a null one stay distinct.
	 */
	private static final int NULL_TYPE = 0;
	private static final int ARRAY_TYPE = -10; 
	private static final int NULL_ARRAY = -1;

	/**
	 * Tag for a value already in the bag; a four-byte int bag index follows it instead of the
	 * value.
	 */
	private static final int TYPE_REF_OBJECT = 51; 

	/**
	 * Handlers are keyed by exact class, so a subclass of a registered packet class does not match
	 * the map lookup and gets its own reflection handler from getObjectIO.
	 */
	protected Map<Class, ObjectIO> mapObjectIO;

	/**
	 * Serialization type using public fields only.
	 */
	public final static int SERIALIZATION_PUBLIC = 1;

	/**
	 * Serialization type using all instance property types including private
	 * and protected fields.
	 */
	public final static int SERIALIZATION_ALL = 2;

	/**
	 * Consulted only when createObjectIO builds a handler, so it fixes the field set of each class
	 * the first time that class is met.
	 */
	private int serializationType;

	public DataIOSerializer() {
		// Defaults to public fields only.
		this(SERIALIZATION_PUBLIC);
	}

	public DataIOSerializer(int serializationType) {
		// The map must exist before registerCoreIO runs, since each registration puts into it.
		mapObjectIO = new HashMap<Class, ObjectIO>();
		this.serializationType = serializationType;
		registerCoreIO();
	}

	protected void registerCoreIO() {
		// Each core handler's write puts its fields on the stream in a fixed order and its read
		// takes them back in that same order; this one sends just one short, with no tag or name,
		// so changing one side alone shifts every later read. Its estimate adds the fixed 2 bytes
		// to the running total.
		registerObjectIO(NetworkPacketSync.class, new ObjectIO<NetworkPacketSync>() {
			public void write(DataIOSerializer io, NetworkPacketSync src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.packetId);
			}

			public void read(DataIOSerializer io, NetworkPacketSync dest, DataInput dataIn, List bag)
			throws Exception {
				dest.packetId = dataIn.readShort();
			}

			public NetworkPacketSync create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketSync();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketSync obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				return totalBytes + 2;
			}
		});

		// Same layout as the sync packet: one two-byte short.
		registerObjectIO(NetworkPacketSyncAck.class, new ObjectIO<NetworkPacketSyncAck>() {
			public void write(DataIOSerializer io, NetworkPacketSyncAck src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.packetId);
			}

			public void read(DataIOSerializer io, NetworkPacketSyncAck dest, DataInput dataIn, List bag)
			throws Exception {
				dest.packetId = dataIn.readShort();
			}

			public NetworkPacketSyncAck create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketSyncAck();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketSyncAck obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				return totalBytes + 2;
			}
		});

		registerObjectIO(NetworkPacketDone.class, new ObjectIO<NetworkPacketDone>() {
			public void write(DataIOSerializer io, NetworkPacketDone src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.responseId);
			}

			public void read(DataIOSerializer io, NetworkPacketDone dest, DataInput dataIn, List bag)
			throws Exception {
				dest.responseId = dataIn.readShort();
			}

			public NetworkPacketDone create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketDone();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketDone obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				return totalBytes + 2;
			}
		});

		registerObjectIO(NetworkPacketException.class, new ObjectIO<NetworkPacketException>() {
			public void write(DataIOSerializer io, NetworkPacketException src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.responseId);
				// The two strings go through writeObject, so each carries its own tag byte and
				// either may be null.
				io.writeObject(src.exceptionClassName, dataOut, bag);
				io.writeObject(src.exceptionMessage, dataOut, bag);
			}

			public void read(DataIOSerializer io, NetworkPacketException dest, DataInput dataIn, List bag)
			throws Exception {
				dest.responseId = dataIn.readShort();
				dest.exceptionClassName = (String) io.readObject(dataIn, bag);
				dest.exceptionMessage = (String) io.readObject(dataIn, bag);
			}

			public NetworkPacketException create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketException();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketException obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				totalBytes += 2;
				// writeUTF writes a string's length in 2 bytes and at least a byte a char
				if (obj.exceptionClassName != null) {
					// Example: a class name of 20 chars with a null message adds 2 + 22 = 24 bytes
					// in total.
					totalBytes += obj.exceptionClassName.length() + 2;
				}
				if (obj.exceptionMessage != null) {
					totalBytes += obj.exceptionMessage.length() + 2;
				}
				return totalBytes; 
			}
		});

		registerObjectIO(NetworkPacketRMISync.class, new ObjectIO<NetworkPacketRMISync>() {
			public void write(DataIOSerializer io, NetworkPacketRMISync src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.packetId);
				dataOut.writeByte(src.serviceNum);
				dataOut.writeLong(src.serviceId);
				dataOut.writeInt(src.serviceVersion);
			}

			public void read(DataIOSerializer io, NetworkPacketRMISync dest, DataInput dataIn, List bag)
			throws Exception {
				dest.packetId = dataIn.readShort();
				dest.serviceNum = dataIn.readByte();
				dest.serviceId = dataIn.readLong();
				dest.serviceVersion = dataIn.readInt();
			}

			public NetworkPacketRMISync create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketRMISync();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketRMISync obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				// 15 = 2 (packetId) + 1 (serviceNum) + 8 (serviceId) + 4 (serviceVersion).
				return totalBytes + 15;
			}
		});

		registerObjectIO(NetworkPacketRMISyncAck.class, new ObjectIO<NetworkPacketRMISyncAck>() {
			public void write(DataIOSerializer io, NetworkPacketRMISyncAck src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.responseId);
				dataOut.writeShort(src.methodSeed);
				dataOut.writeInt(src.serviceVersion);
			}

			public void read(DataIOSerializer io, NetworkPacketRMISyncAck dest, DataInput dataIn, List bag)
			throws Exception {
				dest.responseId = dataIn.readShort();
				dest.methodSeed = dataIn.readShort();
				dest.serviceVersion = dataIn.readInt();
			}

			public NetworkPacketRMISyncAck create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketRMISyncAck();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketRMISyncAck obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				// 8 = two shorts of 2 bytes each plus a 4-byte int.
				return totalBytes + 8;
			}
		});

		registerObjectIO(NetworkPacketRMI.class, new ObjectIO<NetworkPacketRMI>() {
			public void write(DataIOSerializer io, NetworkPacketRMI src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.packetId);
				dataOut.writeByte(src.serviceNum);
				dataOut.writeShort(src.methodId);
				// params goes through writeObject, so it may be null or an array of any allowed
				// element type, sent with its own tag, element class and length.
				io.writeObject(src.params, dataOut, bag);
			}

			public void read(DataIOSerializer io, NetworkPacketRMI dest, DataInput dataIn, List bag)
			throws Exception {
				dest.packetId = dataIn.readShort();
				dest.serviceNum = dataIn.readByte();
				dest.methodId = dataIn.readShort();
				// The cast holds when params was written as an Object[]: its element class is sent
				// as java.lang.Object, which allowedClass accepts, and readObject rebuilds an
				// Object[].
				dest.params = (Object[]) io.readObject(dataIn, bag);
			}

			public NetworkPacketRMI create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketRMI();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketRMI obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				// 5 = 2 (packetId) + 1 (serviceNum) + 2 (methodId). The params are then counted by
				// the general estimator, which returns -1 once maxBytes is passed.
				return io.estimatedBytes(obj.params, bag, totalBytes + 5, maxBytes);
			}
		});
		registerObjectIO(NetworkPacketRMIResponse.class, new ObjectIO<NetworkPacketRMIResponse>() {
			public void write(DataIOSerializer io, NetworkPacketRMIResponse src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.responseId);
				io.writeObject(src.response, dataOut, bag);
			}

			public void read(DataIOSerializer io, NetworkPacketRMIResponse dest, DataInput dataIn, List bag)
			throws Exception {
				dest.responseId = dataIn.readShort();
				dest.response = io.readObject(dataIn, bag);
			}

			public NetworkPacketRMIResponse create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketRMIResponse();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketRMIResponse obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				// 2 bytes for responseId, then the response counted by its runtime class.
				return io.estimatedBytes(obj.response, bag, totalBytes + 2, maxBytes); 
			}
		});
		registerObjectIO(NetworkPacketPipeMode.class, new ObjectIO<NetworkPacketPipeMode>() {
			public void write(DataIOSerializer io, NetworkPacketPipeMode src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.packetId);
				dataOut.writeShort(src.pipeModeId);
				io.writeObject(src.tag, dataOut, bag);
			}

			public void read(DataIOSerializer io, NetworkPacketPipeMode dest, DataInput dataIn, List bag)
			throws Exception {
				dest.packetId = dataIn.readShort();
				dest.pipeModeId = dataIn.readShort();
				dest.tag = io.readObject(dataIn, bag);
			}

			public NetworkPacketPipeMode create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				return new NetworkPacketPipeMode();
			}

			public int estimatedBytes(DataIOSerializer io, NetworkPacketPipeMode obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				// 4 = packetId and pipeModeId, two shorts.
				return io.estimatedBytes(obj.tag, bag, totalBytes + 4, maxBytes); 
			}
		});
		registerObjectIO(NetworkObject.class, new ObjectIO<NetworkObject>() {
			public void write(DataIOSerializer io, NetworkObject src, DataOutput dataOut, List bag)
			throws Exception {
				dataOut.writeShort(src.packetId);
				dataOut.writeShort(src.responseId);
				dataOut.writeShort(src.id);
				io.writeObject(src.value, dataOut, bag);
			}

			public void read(DataIOSerializer io, NetworkObject dest, DataInput dataIn, List bag)
			throws Exception {
				dest.packetId = dataIn.readShort();
				dest.responseId = dataIn.readShort();
				dest.id = dataIn.readShort();
				dest.value = io.readObject(dataIn, bag);
			}

			public NetworkObject create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
			throws Exception {
				// The id given here is overwritten when read fills in the fields.
				return new NetworkObject((short) 0);
			}

			public int estimatedBytes(DataIOSerializer io, NetworkObject obj, List bag, int totalBytes, int maxBytes)
			throws Exception {
				// 6 = three shorts: packetId, responseId and id.
				return io.estimatedBytes(obj.value, bag, totalBytes + 6, maxBytes); 
			}
		});
	}

	/**
	 * Replaces any earlier handler for the same class, including one getObjectIO cached. Both
	 * peers need the same registrations so that write and read agree on the layout.
	 */
	public void registerObjectIO(Class objectIOClass, ObjectIO objectIO) {
		mapObjectIO.put(objectIOClass, objectIO);
	}

	/**
	 * Looks up the handler for the exact class and, on a miss, builds and caches one, so each
	 * class is reflected over once per serializer.
	 */
	public ObjectIO getObjectIO(Class objectIOClass) {
		ObjectIO objectIO = mapObjectIO.get(objectIOClass);
		if (objectIO != null)
			return objectIO;
		// create new ObjectIO
		objectIO =  createObjectIO(objectIOClass);
		registerObjectIO(objectIOClass, objectIO);
		return objectIO;
	}

	protected ObjectIO createObjectIO(Class objectIOClass) {
		if (NetworkConfig.DEBUG)
			System.out.println("!!!!!!!!! CREATE OBJECT IO FOR: "+objectIOClass);
		// With SERIALIZATION_ALL every class gets the handler that also covers non-public fields.
		if (serializationType == SERIALIZATION_ALL) {
			return new AllObjectIO(objectIOClass);
		} else {
			// In public-only mode, Throwable and StackTraceElement types still get the all-fields
			// handler, so their non-final, non-public fields are carried too.
			if (Throwable.class.isAssignableFrom(objectIOClass)
			|| StackTraceElement.class.isAssignableFrom(objectIOClass)) {
				return new AllObjectIO(objectIOClass);
			} else {
				return new PublicObjectIO(objectIOClass);
			}
		}
	}

	/**
	 * Gives array classes a source-style name, so int[][] becomes "int[][]" rather than "[[I";
	 * other classes use getName. The result forms the field sort keys, and any failure falls back
	 * to getName.
	 */
	private static String getTypeName(Class c) {
		if (!c.isArray()) {
			return c.getName();
		}

		try {
			int depth = 0;
			Class elementType = c;
			while (elementType.isArray()) {
				depth++;
				elementType = elementType.getComponentType();
			}
			StringBuffer fullName = new StringBuffer();
			fullName.append(elementType.getName());
			int i = 0;
			while (i < depth) {
				fullName.append("[]");
				i++;
			}
			return fullName.toString();
		} catch (Throwable e) {
			return c.getName();
		}
	}

	/**
	 * Writes <code>object</code> to <code>dataOut</code>
	 *
	 * @param objectClass
	 * @param object
	 * @param dataOut
	 * @throws Exception
	 */
	public void write(Class objectClass, Object object, DataOutput dataOut) throws Exception {
		// No tag or class name is written for the root, so the reader must call read with the same
		// class.
		List bag = new ArrayList();
		bag.add(new ArrayList()); // bag index 0 is for class idx bag
		ObjectIO objectIO = getObjectIO(objectClass);
		// The root takes bag index 1, so a field that points back to the root is written as a
		// reference to 1.
		bag.add(object);
		objectIO.write(this, object, dataOut, bag);
	}

	/**
	 * Reads <code>object</code> from <code>dataIn</code>
	 * 
	 * @param objectClass
	 * @param dataIn
	 * @return
	 * @throws Exception
	 */
	public Object read(Class objectClass, DataInput dataIn) throws Exception {
		List bag = new ArrayList();
		bag.add(new ArrayList()); // bag index 0 is for class idx bag

		ObjectIO objectIO = getObjectIO(objectClass);
		// The root is created and added at index 1 before its fields are read, as in write, so
		// references back to it resolve to this instance.
		Object object = objectIO.create(this, objectClass, dataIn, bag);
		bag.add(object);
		objectIO.read(this, object, dataIn, bag);
		return object;
	}

	/**
	 * Estimating total bytes that will be created for serializing and sending
	 * the object.
	 * <p>
	 * Still can't guarantee that it will actually be the exact same throughput
	 * as the total bytes that will be actually be sent to client.
	 * <br>
	 * This feature is useful to estimate maximum bytes per send to client buffer.
	 *
	 * @param obj object to be sent
	 * @param totalBytes total bytes created up until now (count ahead)
	 * @param maxBytes request abort if total bytes already more than <code>maxBytes</code>
	 * @return estimated bytes that will be created if this object is written to stream,
	 * in case <code>maxBytes</code> has passed then returns <code>-1</code><br>
	 * note that if the object reference is already exists in the previous list
	 * this function does not re-count (reference sent only counted once)
	 * @throws Exception
	 */
	public int estimatedBytes(Object obj, int totalBytes, int maxBytes) throws Exception {
		// Starts a fresh bag with no class-name slot; the bag here only serves to spot repeated
		// references.
		return estimatedBytes(obj, new ArrayList(), totalBytes, maxBytes);
	}

	/**
	 * Estimating total bytes that will be created for serializing and sending
	 * the object.
	 * <p>
	 * Still can't guarantee that it will actually be the exact same throughput
	 * as the total bytes that will be actually be sent to client.
	 * <br>
	 * This feature is useful to estimate maximum bytes per send to client buffer.
	 *
	 * @param obj object to be sent
	 * @param totalBytes total bytes created up until now (count ahead)
	 * @param maxBytes request abort if total bytes already more than <code>maxBytes</code>
	 * @return estimated bytes that will be created if this object is written to stream,
	 * in case <code>maxBytes</code> has passed then returns <code>-1</code><br>
	 * note that if the object reference is already exists in the previous list
	 * this function does not re-count (reference sent only counted once)
	 * @throws Exception
	 */
	public int estimatedBytes(Object obj, List bag, int totalBytes, int maxBytes) throws Exception {
		// A null value adds nothing to the estimate.
		if (obj == null) {
			return totalBytes;
		}
		// The runtime class decides the size, so a field declared Object that holds an Integer
		// counts 4 bytes.
		return estimatedBytes(new FieldDefinition(obj.getClass()), obj, bag, totalBytes, maxBytes);

	}

	public int estimatedBytes(FieldDefinition fd, Object obj, List bag, int totalBytes, int maxBytes) throws Exception {

		// As in writeObject, only arrays, collections, maps and complex objects are sent once as
		// references; equal boxed values are counted each time.
		if (fd.array || fd.type == TYPE_COLLECTION || fd.type == TYPE_MAP || fd.type == TYPE_OBJECT) {
			// A reference already counted returns the total unchanged, so a shared or cyclic graph
			// is counted once and the walk ends.
			final int bagSize = bag.size();
			for (int i = 0; i < bagSize; i++) {
				if ((bag.get(i)) == obj) {
					return totalBytes;
				}
			}
			// Recorded before its contents are walked, so a cycle back to this value stops at the
			// check above.
			bag.add(obj);
		}

		if (fd.array) {
			// Arrays add their element payload by element width; for example, an int[3] adds 3 * 4
			// = 12 and a boolean[5] adds 5.
			int arrayLen = Array.getLength(obj); 
			switch (fd.type) {
				case TYPE_BOOLEAN:
				case TYPE_BYTE:
				case TYPE_OBJ_BOOLEAN:
				case TYPE_OBJ_BYTE: {
					totalBytes += arrayLen;
					break;
				}
				case TYPE_CHAR:
				case TYPE_SHORT:
				case TYPE_OBJ_CHAR:
				case TYPE_OBJ_SHORT: {
					totalBytes += arrayLen * 2;
					break;
				}
				case TYPE_INT:
				case TYPE_FLOAT:
				case TYPE_OBJ_FLOAT:
				case TYPE_OBJ_INT: {
					totalBytes += arrayLen * 4;
					break;
				}
				case TYPE_DOUBLE:
				case TYPE_LONG:
				case TYPE_OBJ_DOUBLE:
				case TYPE_OBJ_LONG: {
					totalBytes += arrayLen * 8;
					break;
				}
				case TYPE_OBJECT: {
					// Object elements are counted one by one, and -1 from any element ends the
					// whole estimate.
					for (int i = 0; i < arrayLen; i++) {
						if ((totalBytes = estimatedBytes(Array.get(obj, i), bag, totalBytes, maxBytes)) == -1) {
							return -1;
						}
					}
					break;
				}
				case TYPE_STRING: {
					for (int i = 0; i < arrayLen; i++) {
						String str = (String) Array.get(obj, i);
						if (str != null) {
							// Each non-null string counts its length plus 2; for example, {"ab",
							// null, "xyz"} adds 4 + 5 = 9.
							totalBytes += str.length() + 2;
							if (totalBytes > maxBytes) {
								// Leaving the loop is enough here: the check at the end of the
								// method turns an over-limit total into -1.
								break;
							}
						}
					}
					break;
				}
				case TYPE_COLLECTION: {
					// For arrays of collections or maps, each non-null entry is walked element by
					// element, and null entries add nothing.
					for (int i = 0; i < arrayLen; i++) {
						Collection coll = (Collection) Array.get(obj, i);
						if (coll == null) continue;
						for (Iterator it = coll.iterator(); it.hasNext();) {
							Object element = it.next();
							if ((totalBytes = estimatedBytes(element, bag, totalBytes, maxBytes)) == -1) {
								return -1;
							}
						}
					}
					break;
				}
				case TYPE_MAP: {
					for (int i = 0; i < arrayLen; i++) {
						Map map = (Map) Array.get(obj, i);
						if (map == null) continue;
						for (Iterator it = map.keySet().iterator(); it.hasNext();) {
							Object key = it.next();
							if ((totalBytes = estimatedBytes(key, bag, totalBytes, maxBytes)) == -1) {
								return -1;
							}
							Object val = map.get(key);
							if ((totalBytes = estimatedBytes(val, bag, totalBytes, maxBytes)) == -1) {
								return -1;
							}
						}
					}
					break;
				}
			}

		} else {
			// Scalars add their fixed width of 1, 2, 4 or 8 bytes by type.
			switch (fd.type) {
				case TYPE_INT:
				case TYPE_FLOAT:
				case TYPE_OBJ_FLOAT:
				case TYPE_OBJ_INT: {
					totalBytes += 4;
					break;
				}
				case TYPE_BOOLEAN:
				case TYPE_BYTE:
				case TYPE_OBJ_BOOLEAN:
				case TYPE_OBJ_BYTE:
					totalBytes++;
					break;
				case TYPE_CHAR:
				case TYPE_SHORT:
				case TYPE_OBJ_CHAR:
				case TYPE_OBJ_SHORT:
					totalBytes += 2;
					break;
				case TYPE_DOUBLE:
				case TYPE_LONG:
				case TYPE_OBJ_DOUBLE:
				case TYPE_OBJ_LONG:
					totalBytes += 8;
					break;
				case TYPE_OBJECT: {
					// Complex objects defer to their handler. A registered packet handler adds a
					// fixed size plus any nested value, and a reflection handler walks each
					// non-null field.
					ObjectIO objectIO = getObjectIO(fd.fieldType);
					if ((totalBytes = objectIO.estimatedBytes(this, obj, bag, totalBytes, maxBytes)) == -1) {
						return -1;
					}
					break;
				}
				case TYPE_STRING: {
					String str = (String) obj;
					// Length plus 2 for writeUTF's length prefix; for example, "hello" adds 7.
					totalBytes += str.length() + 2;
					break;
				}
				case TYPE_COLLECTION: {
					Collection coll = (Collection) obj;
					for (Iterator it = coll.iterator(); it.hasNext();) {
						Object element = it.next();
						if ((totalBytes = estimatedBytes(element, bag, totalBytes, maxBytes)) == -1) {
							return -1;
						}
					}
					break;
				}
				case TYPE_MAP: {
					Map map = (Map) obj;
					// Keys and values are both counted, in keySet order, stopping at the first -1.
					for (Iterator it = map.keySet().iterator(); it.hasNext();) {
						Object key = it.next();
						if ((totalBytes = estimatedBytes(key, bag, totalBytes, maxBytes)) == -1) {
							return -1;
						}
						Object val = map.get(key);
						if ((totalBytes = estimatedBytes(val, bag, totalBytes, maxBytes)) == -1) {
							return -1;
						}
					}
					break;
				}
			}
		}
		// The limit is checked after the value is added. Example: totalBytes 8, maxBytes 10 and a
		// Long gives 8 + 8 = 16 > 10, so -1.
		if (totalBytes > maxBytes) {
			if (NetworkConfig.DEBUG_SERIALIZATION)
				System.out.println("++++++++++++++++++++++++++++++ totalBytes already more than "
						+maxBytes+ " = "+totalBytes);
			return -1;
		}
		return totalBytes;
	}

	/**
	 * Writes a type tag followed by the value; arrays, collections, maps and
	 * complex objects already in the bag are written as a reference index.
	 */
	protected void writeObject(Object obj, DataOutput dataOut, List bag) throws Exception {
		// Null is a single tag byte and never enters the bag.
		if (obj == null) {
			dataOut.writeByte(NULL_TYPE);
			return;
		}
		// The runtime class picks the tag, so the reader needs no declared type to rebuild the
		// value.
		FieldDefinition fd = new FieldDefinition(obj.getClass());
		if (fd.array || fd.type == TYPE_COLLECTION || fd.type == TYPE_MAP || fd.type == TYPE_OBJECT) {
			int bagSize = bag.size();
			// The scan starts at 1 because index 0 is the class-name list. Identity, not equals,
			// decides a match, so two equal but distinct lists are both sent in full.
			for (int i = 1; i < bagSize; i++) {
				if ((bag.get(i)) == obj) {
					dataOut.writeByte(TYPE_REF_OBJECT);
					// The index is the bag slot the reader fills at the same point, since
					// readObject adds each array, collection, map and object in the same order.
					dataOut.writeInt(i);
					if (NetworkConfig.DEBUG_SERIALIZATION)
						System.out.println("@@@@ WRITE ALREADY IDX = "+i);
					return;
				}
			}
			// Added before the contents are written, so a cycle back to this value meets the
			// reference check above and stops.
			bag.add(obj);
		}

		if (fd.array) {
			// Array layout: ARRAY_TYPE, the element tag, a class name for object, collection or
			// map elements, an int length, then each element as a full tagged value. Primitive
			// elements are boxed by Array.get and sent with their boxed tag.
			dataOut.writeByte(ARRAY_TYPE);
			dataOut.writeByte(fd.type);
			if (fd.type == TYPE_COLLECTION || fd.type == TYPE_MAP || fd.type == TYPE_OBJECT) {
				writeClass(fd.fieldType, dataOut, bag);
			}
			int arrayLen = Array.getLength(obj);
			dataOut.writeInt(arrayLen);
			for (int i = 0; i < arrayLen; i++) {
				writeObject(Array.get(obj, i), dataOut, bag);
				if (NetworkConfig.DEBUG_SERIALIZATION)
					System.out.println("---------------------------------");
			}

		} else if (fd.primitive) {
			dataOut.writeByte(fd.type);
			switch (fd.type) {
				case TYPE_BYTE: {
					dataOut.writeByte(((Byte) obj).byteValue());
					break;
				}
				case TYPE_INT: {
					dataOut.writeInt(((Integer) obj).intValue());
					break;
				}
				case TYPE_SHORT: {
					dataOut.writeShort(((Short) obj).shortValue());
					break;
				}
				case TYPE_LONG: {
					dataOut.writeLong(((Long) obj).longValue());
					break;
				}
				case TYPE_CHAR: {
					dataOut.writeChar(((Character) obj).charValue());
					break;
				}
				case TYPE_FLOAT: {
					dataOut.writeFloat(((Float) obj).floatValue());
					break;
				}
				case TYPE_DOUBLE: {
					dataOut.writeDouble(((Double) obj).doubleValue());
					break;
				}
				case TYPE_BOOLEAN: {
					dataOut.writeBoolean(((Boolean) obj).booleanValue());
					break;
				}
			}

		} else {
			// Non-array values are a tag and then a payload. Boxed values carry just their
			// fixed-width value, and strings use writeUTF.
			dataOut.writeByte(fd.type);
			switch (fd.type) {
				case TYPE_STRING: {
					dataOut.writeUTF((String) obj);
					break;
				}
				case TYPE_OBJ_INT: {
					dataOut.writeInt(((Integer) obj).intValue());
					break;
				}
				case TYPE_OBJ_SHORT: {
					dataOut.writeShort(((Short) obj).shortValue());
					break;
				}
				case TYPE_OBJ_LONG: {
					dataOut.writeLong(((Long) obj).longValue());
					break;
				}
				case TYPE_OBJ_CHAR: {
					dataOut.writeChar(((Character) obj).charValue());
					break;
				}
				case TYPE_OBJ_FLOAT: {
					dataOut.writeFloat(((Float) obj).floatValue());
					break;
				}
				case TYPE_OBJ_DOUBLE: {
					dataOut.writeDouble(((Double) obj).doubleValue());
					break;
				}
				case TYPE_OBJ_BOOLEAN: {
					dataOut.writeBoolean(((Boolean) obj).booleanValue());
					break;
				}
				case TYPE_OBJ_BYTE: {
					dataOut.writeByte(((Byte) obj).byteValue());
					break;
				}
				case TYPE_COLLECTION: {
					// Collections and maps send their concrete class so the reader can create the
					// same type, then an int size and the elements.
					writeClass(fd.fieldType, dataOut, bag);
					Collection coll = (Collection) obj;
					int size = coll.size();
					dataOut.writeInt(size);
					if (NetworkConfig.DEBUG_SERIALIZATION)
						System.out.println("@@@@ COLLECTION SIZE = "+size);
					Iterator it = coll.iterator();
					while (it.hasNext()) {
						writeObject(it.next(), dataOut, bag);
					}
					break;
				}
				case TYPE_MAP: {
					writeClass(fd.fieldType, dataOut, bag);
					Map map = (Map) obj;
					Set keys = map.keySet();
					int size = keys.size();
					dataOut.writeInt(size);
					if (NetworkConfig.DEBUG_SERIALIZATION)
						System.out.println("@@@@ MAP SIZE = "+size);
					for (Iterator it = keys.iterator(); it.hasNext();) {
						Object key = it.next();
						if (NetworkConfig.DEBUG_SERIALIZATION)
							System.out.println(">> KEY:");
						writeObject(key, dataOut, bag);
						if (NetworkConfig.DEBUG_SERIALIZATION)
							System.out.println(">> VALUE:");
						writeObject(map.get(key), dataOut, bag);
					}
					break;
				}
				case TYPE_OBJECT: {
					// Complex objects send their class, then the handler writes the body. Both
					// peers resolve the handler for that class through getObjectIO.
					writeClass(fd.fieldType, dataOut, bag);
					ObjectIO objectIO = getObjectIO(fd.fieldType);
					objectIO.write(this, obj, dataOut, bag);
					break;
				}
			}
		}
	}

	/**
	 * Reads a value written by {@link #writeObject(Object, DataOutput, List)}.
	 */
	protected Object readObject(DataInput dataIn, List bag) throws Exception {
		// The tag byte comes first and chooses among reference, null, array and the scalar or
		// object layouts writeObject produces.
		byte type = dataIn.readByte();
		if (type == TYPE_REF_OBJECT) {
			int idx = dataIn.readInt();
			if (NetworkConfig.DEBUG_SERIALIZATION)
				System.out.println("@@@@ READ ALREADY IDX = "+idx);
			// Because the reader adds values in the writer's order, the same index names the same
			// value. An index beyond the bag size throws from ArrayList.get.
			return bag.get(idx);
		}
		if (type == NULL_TYPE) {
			return null;
		}

		if (type == ARRAY_TYPE) {
			Class c = null;
			byte arrayType = dataIn.readByte();
			// Primitive element tags map to primitive array classes, so int elements rebuild an
			// int[]; object, collection and map elements name their class in the stream. A tag
			// outside these cases leaves c null, and Array.newInstance then throws.
			switch (arrayType) {
				case TYPE_INT: c = Integer.TYPE; break;
				case TYPE_SHORT: c = Short.TYPE; break;
				case TYPE_LONG: c = Long.TYPE; break;
				case TYPE_CHAR: c = Character.TYPE; break;
				case TYPE_FLOAT: c = Float.TYPE; break;
				case TYPE_DOUBLE: c = Double.TYPE; break;
				case TYPE_BOOLEAN: c = Boolean.TYPE; break;
				case TYPE_BYTE: c = Byte.TYPE; break;
				case TYPE_OBJ_INT: c = Integer.class; break;
				case TYPE_OBJ_SHORT: c = Short.class; break;
				case TYPE_OBJ_LONG: c = Long.class; break;
				case TYPE_OBJ_CHAR: c = Character.class; break;
				case TYPE_OBJ_FLOAT: c = Float.class; break;
				case TYPE_OBJ_DOUBLE: c = Double.class; break;
				case TYPE_OBJ_BOOLEAN: c = Boolean.class; break;
				case TYPE_OBJ_BYTE: c = Byte.class; break;
				case TYPE_STRING: c = String.class; break;
				case TYPE_OBJECT:
				case TYPE_COLLECTION:
				case TYPE_MAP: {
					c = readClass(dataIn, bag);
					break;
				}
			}
			int arrayLen = dataIn.readInt();
			Object array = Array.newInstance(c, arrayLen);
			// The array enters the bag before its elements are read, matching the writer, so an
			// element that refers back to the array resolves.
			bag.add(array);
			for (int i = 0; i < arrayLen; i++) {
				// Array.set unboxes each read value into a primitive array slot.
				Array.set(array, i, readObject(dataIn, bag));
				if (NetworkConfig.DEBUG_SERIALIZATION)
					System.out.println("---------------------------------");
			}
			return array;

		} else {
			switch (type) {
				case TYPE_OBJECT: {
					Class objectClass = readClass(dataIn, bag);
					ObjectIO objectIO = getObjectIO(objectClass);
					// The object is created and put in the bag before its fields are read, so
					// references inside it back to itself get this same instance.
					Object object = objectIO.create(this, objectClass, dataIn, bag);
					bag.add(object);
					objectIO.read(this, object, dataIn, bag);
					return object;
				}
				case TYPE_STRING: {
					return dataIn.readUTF();
				}
				case TYPE_INT: {
					return Integer.valueOf(dataIn.readInt());
				}
				case TYPE_SHORT: {
					return Short.valueOf(dataIn.readShort());
				}
				case TYPE_LONG: {
					return Long.valueOf(dataIn.readLong());
				}
				case TYPE_CHAR: {
					return Character.valueOf(dataIn.readChar());
				}
				case TYPE_FLOAT: {
					return Float.valueOf(dataIn.readFloat());
				}
				case TYPE_DOUBLE: {
					return Double.valueOf(dataIn.readDouble());
				}
				case TYPE_BOOLEAN: {
					return Boolean.valueOf(dataIn.readBoolean());
				}
				case TYPE_BYTE: {
					return Byte.valueOf(dataIn.readByte());
				}
				case TYPE_OBJ_INT: {
					return Integer.valueOf(dataIn.readInt());
				}
				case TYPE_OBJ_SHORT: {
					return Short.valueOf(dataIn.readShort());
				}
				case TYPE_OBJ_LONG: {
					return Long.valueOf(dataIn.readLong());
				}
				case TYPE_OBJ_CHAR: {
					return Character.valueOf(dataIn.readChar());
				}
				case TYPE_OBJ_FLOAT: {
					return Float.valueOf(dataIn.readFloat());
				}
				case TYPE_OBJ_DOUBLE: {
					return Double.valueOf(dataIn.readDouble());
				}
				case TYPE_OBJ_BOOLEAN: {
					return Boolean.valueOf(dataIn.readBoolean());
				}
				case TYPE_OBJ_BYTE: {
					return Byte.valueOf(dataIn.readByte());
				}
				case TYPE_COLLECTION: {
					// Class.newInstance needs an accessible no-argument constructor on the named
					// class. The new instance joins the bag before its elements are read.
					Collection coll = (Collection) readClass(dataIn, bag).newInstance();
					bag.add(coll);
					int size = dataIn.readInt();
					if (NetworkConfig.DEBUG_SERIALIZATION)
						System.out.println("@@@@ COLLECTION SIZE = "+size);
					for (int i = 0; i < size; i++) {
						coll.add(readObject(dataIn, bag));
					}
					return coll;
				}
				case TYPE_MAP: {
					Map map = (Map) readClass(dataIn, bag).newInstance();
					bag.add(map);
					int size = dataIn.readInt();
					if (NetworkConfig.DEBUG_SERIALIZATION)
						System.out.println("@@@@ MAP SIZE = "+size);
					for (int i = 0; i < size; i++) {
						if (NetworkConfig.DEBUG_SERIALIZATION)
							System.out.println(">> KEY:");
						Object key = readObject(dataIn, bag);
						if (NetworkConfig.DEBUG_SERIALIZATION)
							System.out.println(">> VALUE:");
						map.put(key, readObject(dataIn, bag));
					}
					return map;
				}
				default: {
					// Any other tag byte means the stream is out of step with the writer.
					throw new RuntimeException("Invalid data type: "+type);
				}
			}
		}
	}

	/**
	 * Writes the class name, or its index in the class idx bag if it was
	 * already written.
	 */
	@SuppressWarnings("unchecked")
	protected void writeClass(Class c, DataOutput dataOut, List bag) throws Exception {
		// Index 0 of the bag holds the class names already written in this call.
		ArrayList classIdxBag = (ArrayList) bag.get(0);

		String cName = c.getName();
		int idx = classIdxBag.indexOf(cName);
		if (idx != -1) {
			// A name seen before is sent as its one-byte position; for example, if HashMap was the
			// first class written, the second HashMap is sent as 0.
			dataOut.writeByte((byte) idx);
		} else {
			dataOut.writeByte(-1);
			dataOut.writeUTF(cName);
			// The list stops growing at 127 entries so each stored index fits in a positive byte,
			// and later new names are always sent in full. readClass applies the same cap, so both
			// lists match.
			if (classIdxBag.size() < Byte.MAX_VALUE)
				classIdxBag.add(cName);
		}
	}

	/**
	 * Reads a class written by {@link #writeClass(Class, DataOutput, List)}.
	 */
	@SuppressWarnings("unchecked")
	protected Class readClass(DataInput dataIn, List bag) throws Exception {
		ArrayList classIdxBag = (ArrayList) bag.get(0);

		// -1 marks a full name; any other byte is a position in the list built so far.
		byte idx = dataIn.readByte();
		if (idx != -1) {
			// A name taken from the list passes allowedClass again.
			return allowedClass((String) classIdxBag.get(idx));
		} else {
			String cName = dataIn.readUTF();
			if (classIdxBag.size() < Byte.MAX_VALUE)
				classIdxBag.add(cName);
			return allowedClass(cName);
		}
	}

	/**
	 * The classes a peer may name: the engine's and the project's own types, java.lang's values,
	 * java.util's collections and maps, exceptions, and arrays of these. Any other name is refused.
	 */
	static Class allowedClass(String cName) throws ClassNotFoundException {
		// Loads the class without initializing it, so this lookup runs no static initializer of a
		// refused class; an unknown name throws ClassNotFoundException.
		Class c = Class.forName(cName, false, DataIOSerializer.class.getClassLoader());
		Class e = c;
		while (e.isArray()) e = e.getComponentType();
		// Arrays are judged by their element class, so String[][] is allowed and an array of a
		// refused class is refused.
		String name = e.getName();
		// Since && binds tighter than ||, each package prefix applies only with its own type test;
		// for example, java.util.ArrayList passes, while java.util.Date and java.lang.Thread do
		// not.
		if (e.isPrimitive() || name.startsWith("com.lorrilio.") || Throwable.class.isAssignableFrom(e) || e == StackTraceElement.class
				|| name.startsWith("java.lang.") && (e == Object.class || e == String.class || e == Boolean.class || e == Character.class || Number.class.isAssignableFrom(e))
				|| name.startsWith("java.util.") && (Collection.class.isAssignableFrom(e) || Map.class.isAssignableFrom(e)))
			return c;
		throw new ClassNotFoundException("Class not allowed: " + cName);
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * An interface responsible for selecting data members of <code>class</code>
	 * to be transferred over the network to remote peer.
	 */
	public static interface ObjectIO<O> {

		/**
		 * Writes only the body of src; the caller has already written any tag and class name.
		 */
		public void write(DataIOSerializer io, O src, DataOutput dataOut, List bag)
		throws Exception;

		/**
		 * Fills dest from the stream in the order write used; readObject has already put dest in
		 * the bag.
		 */
		public void read(DataIOSerializer io, O dest, DataInput dataIn, List bag)
		throws Exception;

		/**
		 * Builds the empty instance that read then fills; readObject adds it to the bag between
		 * the two calls.
		 */
		public O create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
		throws Exception;

		/**
		 * Estimating total bytes that will be created for serializing and sending
		 * the object.
		 * <p>
		 * Still can't guarantee that it will actually be the exact same throughput
		 * as the total bytes that will be actually be sent to client.
		 * <br>
		 * This method is useful to estimate maximum bytes per send to client buffer.
		 *
		 * @param obj object to be sent
		 * @param totalBytes total bytes created up until now (count ahead)
		 * @param maxBytes request abort if total bytes already more than <code>maxBytes</code>
		 * @return estimated bytes that will be created if this object is written to stream,
		 * in case <code>maxBytes</code> has passed then returns <code>-1</code>
		 * @throws Exception
		 */
		public int estimatedBytes(DataIOSerializer io, O obj, List bag, int totalBytes, int maxBytes)
		throws Exception;
	}

	/**
	 * Abstract class to ease to difference on how the {@link ObjectIO}
	 * selecting only public field or all.
	 */
	public static abstract class AbstractObjectIO implements ObjectIO {

		/**
		 * Fields in the order both peers visit them, fixed when the handler is built.
		 */
		public FieldDefinition[] fieldsIO;

		public AbstractObjectIO(Class objectIOClass) {
			// populateFields runs from this constructor, before any field initializers of a
			// subclass, so it must not depend on them.
			fieldsIO = populateFields(objectIOClass);
		}

		protected abstract FieldDefinition[] populateFields(Class objectIOClass);

		public void write(DataIOSerializer io, Object src, DataOutput dataOut, List bag)
		throws Exception {
			if (NetworkConfig.DEBUG_SERIALIZATION)
				System.out.println("WRITING "+src.getClass());
			for (int i = 0; i < fieldsIO.length; i++) {
				FieldDefinition fd = fieldsIO[i];
				if (NetworkConfig.DEBUG_SERIALIZATION)
					System.out.println("-- "+fd.field.getName()+": "+fd.fieldType + (fd.array ? "[]" : ""));

				// Array fields carry no tag: an int length, or NULL_ARRAY for null, then the
				// elements. They are not entered in the bag, so a shared array field is sent again
				// each time it appears.
				if (fd.array) {
					Object array = fd.field.get(src);
					if (array == null) {
						dataOut.writeInt(NULL_ARRAY);
						if (NetworkConfig.DEBUG_SERIALIZATION)
							System.out.println("@@@@ NULL ARRAY");
					} else {
						int len = Array.getLength(array);
						dataOut.writeInt(len);
						// Primitive arrays are written raw at fixed width with no per-element tag;
						// for example, a short[2] field takes 4 + 2 * 2 = 8 bytes.
						if (fd.primitive) {
							switch (fd.type) {
								case TYPE_BYTE: {
									for (int j = 0; j < len; j++) {
										dataOut.writeByte(Array.getByte(array, j));
									}
									break;
								}
								case TYPE_INT: {
									for (int j = 0; j < len; j++) {
										dataOut.writeInt(Array.getInt(array, j));
									}
									break;
								}
								case TYPE_SHORT: {
									for (int j = 0; j < len; j++) {
										dataOut.writeShort(Array.getShort(array, j));
									}
									break;
								}
								case TYPE_LONG: {
									for (int j = 0; j < len; j++) {
										dataOut.writeLong(Array.getLong(array, j));
									}
									break;
								}
								case TYPE_CHAR: {
									for (int j = 0; j < len; j++) {
										dataOut.writeChar(Array.getChar(array, j));
									}
									break;
								}
								case TYPE_FLOAT: {
									for (int j = 0; j < len; j++) {
										dataOut.writeFloat(Array.getFloat(array, j));
									}
									break;
								}
								case TYPE_DOUBLE: {
									for (int j = 0; j < len; j++) {
										dataOut.writeDouble(Array.getDouble(array, j));
									}
									break;
								}
								case TYPE_BOOLEAN: {
									for (int j = 0; j < len; j++) {
										dataOut.writeBoolean(Array.getBoolean(array, j));
									}
									break;
								}
							}
						} else {
							// Other arrays send each element as a tagged value, so elements may be
							// null, shared or of a subclass.
							for (int j = 0; j < len; j++) {
								io.writeObject(Array.get(array, j), dataOut, bag);
								if (NetworkConfig.DEBUG_SERIALIZATION)
									System.out.println("---------------------------------");
							}
						}
					}
				} else {
					// Primitive fields are written raw, so the reader knows their width only from
					// the field type.
					if (fd.primitive) {
						switch (fd.type) {
							case TYPE_BYTE: {
								dataOut.writeByte(fd.field.getByte(src));
								break;
							}
							case TYPE_INT: {
								dataOut.writeInt(fd.field.getInt(src));
								break;
							}
							case TYPE_SHORT: {
								dataOut.writeShort(fd.field.getShort(src));
								break;
							}
							case TYPE_LONG: {
								dataOut.writeLong(fd.field.getLong(src));
								break;
							}
							case TYPE_CHAR: {
								dataOut.writeChar(fd.field.getChar(src));
								break;
							}
							case TYPE_FLOAT: {
								dataOut.writeFloat(fd.field.getFloat(src));
								break;
							}
							case TYPE_DOUBLE: {
								dataOut.writeDouble(fd.field.getDouble(src));
								break;
							}
							case TYPE_BOOLEAN: {
								dataOut.writeBoolean(fd.field.getBoolean(src));
								break;
							}
						}
					} else {
						// Reference fields go through writeObject, whose tag covers null and
						// shared values.
						io.writeObject(fd.field.get(src), dataOut, bag);
					}
				}
			}
		}

		public void read(DataIOSerializer io, Object dest, DataInput dataIn, List bag)
		throws Exception {
			// Fields are read in the same fieldsIO order, so both peers must build the same list
			// for the class.
			for (int i = 0; i < fieldsIO.length; i++) {
				FieldDefinition fd = fieldsIO[i];
				if (NetworkConfig.DEBUG_SERIALIZATION)
					System.out.println("-- "+fd.field.getName()+": "+fd.fieldType + (fd.array ? "[]" : ""));

				if (fd.array) {
					int len = dataIn.readInt();
					// A length of -1 sets the field to null; any other negative length makes
					// Array.newInstance throw.
					if (len == NULL_ARRAY) {
						if (NetworkConfig.DEBUG_SERIALIZATION)
							System.out.println("@@@@ NULL ARRAY");
						fd.field.set(dest, null);
					} else {
						// The new array is stored in the field before its elements are read.
						Object array = Array.newInstance(fd.fieldType, len);
						fd.field.set(dest, array);
						if (fd.primitive) {
							switch (fd.type) {
								case TYPE_BYTE: {
									for (int j = 0; j < len; j++) {
										Array.setByte(array, j, dataIn.readByte());
									}
									break;
								}
								case TYPE_INT: {
									for (int j = 0; j < len; j++) {
										Array.setInt(array, j, dataIn.readInt());
									}
									break;
								}
								case TYPE_SHORT: {
									for (int j = 0; j < len; j++) {
										Array.setShort(array, j, dataIn.readShort());
									}
									break;
								}
								case TYPE_LONG: {
									for (int j = 0; j < len; j++) {
										Array.setLong(array, j, dataIn.readLong());
									}
									break;
								}
								case TYPE_CHAR: {
									for (int j = 0; j < len; j++) {
										Array.setChar(array, j, dataIn.readChar());
									}
									break;
								}
								case TYPE_FLOAT: {
									for (int j = 0; j < len; j++) {
										Array.setFloat(array, j, dataIn.readFloat());
									}
									break;
								}
								case TYPE_DOUBLE: {
									for (int j = 0; j < len; j++) {
										Array.setDouble(array, j, dataIn.readDouble());
									}
									break;
								}
								case TYPE_BOOLEAN: {
									for (int j = 0; j < len; j++) {
										Array.setBoolean(array, j, dataIn.readBoolean());
									}
									break;
								}
							}
						} else {
							for (int j = 0; j < len; j++) {
								Array.set(array, j, io.readObject(dataIn, bag));
								if (NetworkConfig.DEBUG_SERIALIZATION)
									System.out.println("---------------------------------");
							}
						}
					}
				} else {
					if (fd.primitive) {
						switch (fd.type) {
							case TYPE_INT: {
								fd.field.setInt(dest, dataIn.readInt());
								break;
							}
							case TYPE_SHORT: {
								fd.field.setShort(dest, dataIn.readShort());
								break;
							}
							case TYPE_LONG: {
								fd.field.setLong(dest, dataIn.readLong());
								break;
							}
							case TYPE_CHAR: {
								fd.field.setChar(dest, dataIn.readChar());
								break;
							}
							case TYPE_FLOAT: {
								fd.field.setFloat(dest, dataIn.readFloat());
								break;
							}
							case TYPE_DOUBLE: {
								fd.field.setDouble(dest, dataIn.readDouble());
								break;
							}
							case TYPE_BOOLEAN: {
								fd.field.setBoolean(dest, dataIn.readBoolean());
								break;
							}
							case TYPE_BYTE: {
								fd.field.setByte(dest, dataIn.readByte());
								break;
							}
						}
					} else {
						fd.field.set(dest, io.readObject(dataIn, bag));
					}
				}
			}
		}

		public Object create(DataIOSerializer io, Class objectClass, DataInput dataIn, List bag)
		throws Exception {
			if (NetworkConfig.DEBUG_SERIALIZATION)
				System.out.println("READING "+objectClass);
			try {
				// Classes without an accessible no-argument constructor, or whose constructor
				// throws, go to the fallback.
				return objectClass.newInstance();
			} catch (Exception e) {
				return SerializationUtil.createObject(objectClass);
			}
		}

		public int estimatedBytes(DataIOSerializer io, Object obj, List bag, int totalBytes, int maxBytes)
		throws Exception {

			if (obj == null) {
				return totalBytes;
			}

			for (int i = 0; i < fieldsIO.length; i++) {
				FieldDefinition fd = fieldsIO[i];
				Object field = fd.field.get(obj);
				// Null fields add nothing here.
				if (field == null) {
					continue;
				}
				// as writeObject does, a field's value is counted by its own class, not the declared one
				if ((totalBytes = io.estimatedBytes(fd.array ? fd : new FieldDefinition(field.getClass()), field, bag, totalBytes, maxBytes)) == -1) {
					return -1;
				}
			}
			return totalBytes;
		}
	}

	public static class AllObjectIO extends AbstractObjectIO {

		public AllObjectIO(Class objectIOClass) {
			super(objectIOClass);
		}

		protected FieldDefinition[] populateFields(Class objectIOClass) {
			// collecting all field which is NOT final and NOT static and NOT transient
			// including sub-super class
			Class type = objectIOClass;
			List fields = new ArrayList();
			// Walks from the class up to, but not including, Object, so inherited private fields
			// are included, and a field hidden by a same-named subclass field is kept as a
			// separate entry.
			while (type != Object.class) {
				Field[] superClassFields = type.getDeclaredFields();
				for (int i = 0; i < superClassFields.length; i++) {
					int modifier = superClassFields[i].getModifiers();
					// Final, static and transient fields are skipped on both peers, so they keep
					// whatever value create gave them.
					if (Modifier.isFinal(modifier)
					|| Modifier.isStatic(modifier)
					|| Modifier.isTransient(modifier)) {
						continue;
					}
					if (!Modifier.isPublic(modifier)) {
						// Non-public fields need setAccessible before Field.get and set can reach
						// them.
						superClassFields[i].setAccessible(true);
					}
					fields.add(new FieldDefinition(superClassFields[i]));
				}
				type = type.getSuperclass();
			}
			// sort fields by declaring class and name so both peers use the same order
			Collections.sort(fields, FieldDefinition.createFieldComparator());

			FieldDefinition[] fieldsIO = new FieldDefinition[fields.size()];
			fields.toArray(fieldsIO);

			if (NetworkConfig.DEBUG_SERIALIZATION) {
				System.out.println("POPULATE: "+objectIOClass);
				for (int i = 0; i < fieldsIO.length; i++) {
					System.out.println((i + 1) + " -> " + fieldsIO[i].field + " == "
						+ getTypeName(fieldsIO[i].field.getDeclaringClass()) + "." + fieldsIO[i].field.getName());
				}
			}
			return fieldsIO;
		}
	}

	public static class PublicObjectIO extends AbstractObjectIO {

		public PublicObjectIO(Class objectIOClass) {
			super(objectIOClass);
		}

		protected FieldDefinition[] populateFields(Class objectIOClass) {
			// collecting all public field which is NOT final and NOT static and NOT transient
			List fields = new ArrayList();
			// getFields returns public fields, inherited ones included, in no particular order,
			// which is why the list is sorted below.
			Field[] classFields = objectIOClass.getFields();
			for (int i = 0; i < classFields.length; i++) {
				int modifier = classFields[i].getModifiers();
				if (Modifier.isFinal(modifier)
				|| Modifier.isStatic(modifier)
				|| Modifier.isTransient(modifier)) {
					continue;
				}
				fields.add(new FieldDefinition(classFields[i]));
			}
			// sort fields by declaring class and name so both peers use the same order
			Collections.sort(fields, FieldDefinition.createFieldComparator());

			FieldDefinition[] fieldsIO = new FieldDefinition[fields.size()];
			fields.toArray(fieldsIO);

			if (NetworkConfig.DEBUG_SERIALIZATION) {
				System.out.println("POPULATE: "+objectIOClass);
				for (int i = 0; i < fieldsIO.length; i++) {
					System.out.println((i + 1) + " -> " + fieldsIO[i].field + " == "
						+ getTypeName(fieldsIO[i].field.getDeclaringClass()) + "." + fieldsIO[i].field.getName());
				}
			}
			return fieldsIO;
		}
	}

	/**
	 * A field definition wrapper to reduce Field.getType() method and
	 * make comparison of field type faster.
	 */
	public static class FieldDefinition {
		/**
		 * Null when built from a Class for a runtime value; set only for reflected fields.
		 */
		public Field field;
		/**
		 * For arrays this is the element class one level down: String for String[], and int[] for
		 * int[][].
		 */
		public Class fieldType;
		/**
		 * One of the TYPE_* codes, chosen from fieldType.
		 */
		public int type;
		public boolean primitive;
		/**
		 * True when the declared or runtime class was an array; type then describes the elements.
		 */
		public boolean array;

		public FieldDefinition(Field field) {
			this.field = field;
			init(field.getType());
		}

		public FieldDefinition(Class fieldType) {
			init(fieldType);
		}

		private void init(Class fieldType) {
			this.fieldType = fieldType;
			array = this.fieldType.isArray();
			// Example: for int[][], array is true and fieldType is int[], which is not primitive,
			// so type becomes TYPE_OBJECT.
			if (array) {
				this.fieldType = this.fieldType.getComponentType();
			}
			primitive = this.fieldType.isPrimitive();
			if (primitive) {
				if (this.fieldType == Integer.TYPE) {
					type = TYPE_INT;
				} else if (this.fieldType == Double.TYPE) {
					type = TYPE_DOUBLE;
				} else if (this.fieldType == Boolean.TYPE) {
					type = TYPE_BOOLEAN;
				} else if (this.fieldType == Byte.TYPE) {
					type = TYPE_BYTE;
				} else if (this.fieldType == Long.TYPE) {
					type = TYPE_LONG;
				} else if (this.fieldType == Float.TYPE) {
					type = TYPE_FLOAT;
				} else if (this.fieldType == Short.TYPE) {
					type = TYPE_SHORT;
				} else if (this.fieldType == Character.TYPE) {
					type = TYPE_CHAR;
				} else {
					primitive = false;
					type = TYPE_OBJECT;
				}
			} else {
				// String is tested before Collection and Map, and Collection before Map, so a
				// class implementing both counts as a collection. Boxed types match by exact
				// class; anything else, Object included, is TYPE_OBJECT.
				if (String.class == this.fieldType) {
					type = TYPE_STRING;
				} else if (Collection.class.isAssignableFrom(this.fieldType)) {
					type = TYPE_COLLECTION;
				} else if (Map.class.isAssignableFrom(this.fieldType)) {
					type = TYPE_MAP;
				} else if (Integer.class == this.fieldType) {
					type = TYPE_OBJ_INT;
				} else if (Double.class == this.fieldType) {
					type = TYPE_OBJ_DOUBLE;
				} else if (Boolean.class == this.fieldType) {
					type = TYPE_OBJ_BOOLEAN;
				} else if (Byte.class == this.fieldType) {
					type = TYPE_OBJ_BYTE;
				} else if (Long.class == this.fieldType) {
					type = TYPE_OBJ_LONG;
				} else if (Float.class == this.fieldType) {
					type = TYPE_OBJ_FLOAT;
				} else if (Short.class == this.fieldType) {
					type = TYPE_OBJ_SHORT;
				} else if (Character.class == this.fieldType) {
					type = TYPE_OBJ_CHAR;
				} else {
					type = TYPE_OBJECT;	
				}
			}
		}

		public static Comparator createFieldComparator() {
			return new Comparator() {
				public int compare(Object o1, Object o2) {

					FieldDefinition fd1 = (FieldDefinition) o1;
					FieldDefinition fd2 = (FieldDefinition) o2;
					// Keys look like declaringClass.fieldName, so fields sort by declaring class
					// name first; for example, "a.Base.z" sorts before "a.Child.a".
					String name1 = getTypeName(fd1.field.getDeclaringClass()) + "." + fd1.field.getName();
					String name2 = getTypeName(fd2.field.getDeclaringClass()) + "." + fd2.field.getName();
					return name1.compareTo(name2);
				}
			};
		}
	}

	/**
	 * @return the serializationType
	 */
	public int getSerializationType() {
		return serializationType;
	}

	/**
	 * @param serializationType the serializationType to set
	 */
	public void setSerializationType(int serializationType) {
		// Handlers already cached in mapObjectIO keep the field set they were built with; only
		// classes met afterwards use the new type.
		this.serializationType = serializationType;
	}
}
