package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replaces the maker's class of the same name: records the class and factory of each native type.
 */
public final class NTypeMap {

	private static final Map<Pointer, Class<?>> CLASSES = new ConcurrentHashMap<Pointer, Class<?>>();
	private static final Map<Class<?>, NObject.FromHandle> FACTORIES = new ConcurrentHashMap<Class<?>, NObject.FromHandle>();

	/**
	 * Records the class under its native type and loads the related classes, which register themselves.
	 */
	public static void add(NCore.NativeTypeOf typeOf, Class<? extends NObject> objectClass,
			NObject.FromHandle factory, Class<?>... relatedClasses) {
		FACTORIES.put(objectClass, factory);
		record(typeOf, objectClass);
		for (Class<?> related : relatedClasses) {
			load(related);
		}
	}

	public static void addEnum(NCore.NativeTypeOf typeOf, Class<? extends NEnum> enumClass) {
		record(typeOf, enumClass);
	}

	private static void record(NCore.NativeTypeOf typeOf, Class<?> recordedClass) {
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(typeOf.typeOf(rhType));
		CLASSES.put(rhType.getValue().getPointer(), recordedClass);
	}

	static void load(Class<?> loadedClass) {
		try {
			Class.forName(loadedClass.getName(), true, loadedClass.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static NObject.FromHandle factoryOf(Pointer type, Class<?> wanted) {
		Class<?> recorded = CLASSES.get(type);
		if (recorded == null || !wanted.isAssignableFrom(recorded)) {
			throw new ClassCastException("the native object is not " + wanted.getName());
		}
		return FACTORIES.get(recorded);
	}

	private NTypeMap() {
	}
}
