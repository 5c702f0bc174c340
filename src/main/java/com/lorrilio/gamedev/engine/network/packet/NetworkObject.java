package com.lorrilio.gamedev.engine.network.packet;

import com.lorrilio.gamedev.engine.network.NetworkPacket;
import com.lorrilio.gamedev.engine.network.PacketManager;

/**
 * Generic packet used to send a single value (a primitive, a string or any
 * object) over a network under a chosen ID.
 * 
 */
public final class NetworkObject extends NetworkPacket {

	/**
	 * Object ID, it is up to the developer to make sure it is unique
	 */
	public short id;

	/**
	 * Stored object data
	 */
	public Object value;

	/*##############################################################
	 *                        CONSTRUCTOR
	 ##############################################################*/
	
	/**
	 * Creates null object with specified id
	 * @param id object ID
	 */
	public NetworkObject(short id) {
		// value stays null, so get and getString return null and the primitive getters throw.
		this.id = id;
	}
	
	/**
	 * Creates object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, Object value) {
		this.id = id;
		this.value = value;
	}
	
	/**
	 * Creates int object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, int value) {
		// Each primitive constructor autoboxes. For example, new NetworkObject(id, 5) stores an
		// Integer and new NetworkObject(id, (short) 5) stores a Short.
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates double object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, double value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates boolean object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, boolean value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates float object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, float value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates long object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, long value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates short object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, short value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates byte object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, byte value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates char object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, char value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Creates string object with the specified id and value
	 * @param id object ID
	 * @param value object data
	 */
	public NetworkObject(short id, String value) {
		this.id = id;
		this.value = value;
	}
	
	/*##############################################################
	 *                        ACCESSIBLE MEMBERS
	 ##############################################################*/
	
	/**
	 * Returns the object data
	 * @return object data
	 */
	public Object get() {
		return value;
	}

	/**
	 * Returns the object data as int
	 * @return object data
	 */
	public int getInt() {
		// Needs exactly an Integer. A Short or Long value throws ClassCastException, and a null
		// value throws NullPointerException. The other primitive getters follow the same rule for
		// their own wrapper.
		return ((Integer)value).intValue();
	}

	/**
	 * Returns the object data as double
	 * @return object data
	 */
	public double getDouble() {
		return ((Double)value).doubleValue();
	}

	/**
	 * Returns the object data as boolean
	 * @return object data
	 */
	public boolean getBoolean() {
		return ((Boolean)value).booleanValue();
	}

	/**
	 * Returns the object data as float
	 * @return object data
	 */
	public float getFloat() {
		return ((Float)value).floatValue();
	}

	/**
	 * Returns the object data as long
	 * @return object data
	 */
	public long getLong() {
		return ((Long)value).longValue();
	}

	/**
	 * Returns the object data as short
	 * @return object data
	 */
	public short getShort() {
		return ((Short)value).shortValue();
	}

	/**
	 * Returns the object data as byte
	 * @return object data
	 */
	public byte getByte() {
		return ((Byte)value).byteValue();
	}

	/**
	 * Returns the object data as char
	 * @return object data
	 */
	public char getChar() {
		return ((Character)value).charValue();
	}

	/**
	 * Returns the object data as String
	 * @return object data
	 */
	public String getString() {
		// A null value returns null instead of throwing.
		return (String)value;
	}
	
	/**
	 * Returns the object ID given at construction.
	 * 
	 * @see com.lorrilio.gamedev.engine.network.NetworkPacket#getID()
	 */
	public short getID() {
		// id is a public field, so this returns its current value, which may have been reassigned
		// since construction.
		return id;
	}

	/**
	 * Uses the inherited compression type if set; otherwise type 1 for a
	 * null or boxed primitive value and type 0 for anything else.
	 * 
	 * @see com.lorrilio.gamedev.engine.network.NetworkPacket#getCompressionType()
	 */
	public byte getCompressionType() {
		// A non-zero inherited type always overrides the value-based choice below.
		byte comp = super.getCompressionType();
		if(comp!=PacketManager.COMPRESSION_DEFAULT)
			return comp;
		if(value==null)
			return PacketManager.COMPRESSION_NONE;
		
		Class<?> valueClass = value.getClass();
		// Compares exact classes. A boxed Integer gives 1, while a String or an array gives 0.
		if(Integer.class==valueClass||Double.class==valueClass
				||Boolean.class==valueClass||Float.class==valueClass
				||Long.class==valueClass||Short.class==valueClass
				||Byte.class==valueClass||Character.class==valueClass)
			return PacketManager.COMPRESSION_NONE;
		return PacketManager.COMPRESSION_DEFAULT;
	}
	
}
