/*
 * Creates an instance of a given class, trying four allocation strategies in order: a
 * serialization constructor from the internal reflection factory, the same with a cached factory,
 * Unsafe.allocateInstance through getUnsafe, and allocateInstance through the private theUnsafe
 * field. The first non-null result wins. A strategy that throws is switched off in the static flag
 * array for all later calls and for every class. If none yields an object, createObjectNormally
 * calls the constructor with the fewest parameters using default arguments, and builds
 * object-typed arguments by calling createObject again.
 */
package com.lorrilio.gamedev.engine.network.packer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import sun.misc.Unsafe;

/**
 * A utility class that creates an object of any class, if possible without
 * calling any of its constructors.
 * 
 */
public class SerializationUtil {

	/** Which allocation strategies are still enabled; a failing one is turned off. */
	private static boolean[] strategyEnabled=new boolean[]{true,true,true,true};
	
	/**
	 * A strategy that returns null is skipped but stays enabled; only a thrown failure disables
	 * it.
	 */
	public static Object createObject(Class<?> clazz) throws Exception {
		// No strategy can make an abstract class or an interface, so none is tried and switched
		// off for it.
		if (Modifier.isAbstract(clazz.getModifiers())) return createObjectNormally(clazz);
		Object obj=null;
		if(strategyEnabled[0])
			try {
				obj = createWithSerializationConstructor(clazz);
			} catch (Throwable t) {
				// Catching Throwable also covers Errors, such as a linkage error when the internal
				// class cannot be loaded.
				strategyEnabled[0]=false;
			}
		if(strategyEnabled[1]&&obj==null)
			try {
				obj = createWithCachedReflectionFactory(clazz);
			} catch (Throwable t) {
				strategyEnabled[1]=false;
			}
		if(strategyEnabled[2]&&obj==null)
			try {
				obj = createWithUnsafe(clazz);
			} catch (Throwable t) {
				strategyEnabled[2]=false;
			}
		if(strategyEnabled[3]&&obj==null)
			try {
				obj = createWithUnsafeField(clazz);
			} catch (Throwable t) {
				strategyEnabled[3]=false;
			}
		if (obj==null) {
			return createObjectNormally(clazz);
		} else {
			return obj;
		}
	}
	
	/**
	 * Calls the declared constructor with the fewest parameters, passing
	 * default values. The first try makes it accessible and builds object
	 * arguments; the second passes null for them.
	 */
	private static Object createObjectNormally(Class<?> clazz) throws Exception {
		Constructor<?>[] ctors = clazz.getDeclaredConstructors();
		// Sorts ascending by parameter count, so for constructors with 3, 0 and 1 parameters
		// ctors[0] is the no-argument one.
		Arrays.sort(ctors, new Comparator<Constructor<?>>(){
			public int compare(Constructor<?> ctor1, Constructor<?> ctor2) {
				return ctor1.getParameterTypes().length -
						ctor2.getParameterTypes().length;
			}
		});
		
		Exception exception = null;
		Object result = null;
		for (int i = 0; i < 2; i++) {
			// An interface has no declared constructors, so both passes skip this block and the
			// method ends in the RuntimeException with a null cause.
			if(ctors.length>0){
				Constructor<?> ctor = ctors[0];
				try {
					if (i == 0) {
						ctor.setAccessible(true);
					}
					
					Class<?>[] paramClasses = ctor.getParameterTypes();
					Object[] params = new Object[paramClasses.length];
					for (int p = 0; p < paramClasses.length; p++) {
						if (paramClasses[p].equals(Boolean.TYPE)) {
							params[p] = Boolean.FALSE;
						} else if (paramClasses[p].equals(Long.TYPE)) {
							params[p] = new Long(0);
						} else if (paramClasses[p].equals(Integer.TYPE)) {
							params[p] = new Integer(0);
						} else if (paramClasses[p].equals(Short.TYPE)) {
							params[p] = new Short((short) 0);
						} else if (paramClasses[p].equals(Byte.TYPE)) {
							params[p] = new Byte((byte) 0);
						} else if (paramClasses[p].equals(Double.TYPE)) {
							params[p] = new Double(0);
						} else if (paramClasses[p].equals(Float.TYPE)) {
							params[p] = new Float(0);
						} else if (paramClasses[p].equals(Character.TYPE)) {
							// The char default is the digit character '0', not the zero character.
							params[p] = new Character('0');
						} else {
							if (i == 0) {
								if (paramClasses[p].isEnum()) {
									Object[] constants = paramClasses[p].getEnumConstants();
									// An enum argument takes the first declared constant, or null
									// for an enum with no constants.
									params[p] = constants != null && constants.length > 0 ? constants[0] : null;
								} else {
									// If building a nested argument throws, the catch records it
									// and the second pass retries with null for that argument.
									params[p] = createObject(paramClasses[p]);
								}
							} else {
								params[p] = null;
							}
						}
					}
					result = ctor.newInstance(params);
				} catch (Exception e) {
					// Only the last failure is kept as the cause of the final exception.
					exception = e;
					if (i == 0) {
						System.err.println("Failed making object " + clazz +
								" from constructor " + ctor);
					}
				}
			}
			if (result != null) {
				break;
			}
		}
		if (result == null) {
			throw new RuntimeException("Unable to instantiate class " + clazz, exception);
		} else {
			return result;
		}
	}

	/**
	 * The serialization constructor allocates clazz but runs only Object's no-argument
	 * constructor, so the class's own constructors and field initializers are skipped and its
	 * fields keep their default values.
	 */
	private static Object createWithSerializationConstructor(Class<?> clazz) throws Exception {
		sun.reflect.ReflectionFactory reflectionFactory = sun.reflect.ReflectionFactory.getReflectionFactory();
		Constructor<?> ctor = reflectionFactory.newConstructorForSerialization(clazz,
				Object.class.getDeclaredConstructor());
		return ctor.newInstance();
	}

	private static Object createWithCachedReflectionFactory(Class<?> clazz) throws Exception {
		return ReflectionFactory.createTempObject(clazz);
	}

	private static Object createWithUnsafe(Class<?> clazz) throws Exception {
		// getUnsafe rejects most callers. When it throws, the flag disables this strategy and
		// createWithUnsafeField reads the instance field instead.
		return Unsafe.getUnsafe().allocateInstance(clazz);
	}

	private static Object createWithUnsafeField(Class<?> clazz) throws Exception {
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		return ((Unsafe)theUnsafe.get(null)).allocateInstance(clazz);
	}

	/**
	 * Shares its simple name with the internal factory class, so that class must be written fully
	 * qualified in this file.
	 */
	private static class ReflectionFactory {

		private static sun.reflect.ReflectionFactory reflectionFactory;

		private static Object createTempObject(Class<?> clazz) throws Exception {
			if (reflectionFactory == null) {
				reflectionFactory = sun.reflect.ReflectionFactory.getReflectionFactory();
			}
			Constructor<?> defCtor = Object.class.getDeclaredConstructor();
			Constructor<?> ctor = reflectionFactory.newConstructorForSerialization(clazz, defCtor);
			return ctor.newInstance();
		}
	}

	/**
	 * Private so no instance is made; every member is static.
	 */
	private SerializationUtil() {}
}
