package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Replaces the maker's class of the same name: the base of the wrappers of native objects. A wrapper holds the
 * one reference it is handed, whatever the flags of its constructor or of fromHandle say, and dispose()
 * releases it.
 */
public abstract class NObject {

	public interface FromHandle {
		NObject fromHandle(HNObject handle);
	}

	static {
		Native.register(NObject.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NObjectUnref(HNObject handle);

	private static native int NObjectGetType(HNObject handle, HNObjectByReference rhType);

	private static native int NObjectGetPropertyInt(HNObject handle, String name, IntByReference rValue);

	private static native int NObjectSetPropertyInt(HNObject handle, String name, int value);

	private static native int NObjectGetPropertyDouble(HNObject handle, String name, DoubleByReference rValue);

	private static native int NObjectSetPropertyDouble(HNObject handle, String name, double value);

	private HNObject handle;

	protected NObject(HNObject handle, boolean claimHandle) {
		this.handle = handle;
	}

	public HNObject getHandle() {
		return handle;
	}

	public void dispose() {
		HNObject h = handle;
		handle = null;
		unref(h);
	}

	public static void unref(HNObject handle) {
		if (handle != null) {
			NResult.check(NObjectUnref(handle));
		}
	}

	public static HNObject toHandle(NObject object) {
		return object == null ? null : object.getHandle();
	}

	public static <T extends NObject> T fromHandle(HNObject handle, boolean ownsHandle, boolean claimHandle,
			Class<T> objectClass) {
		return fromHandle(handle, objectClass);
	}

	/**
	 * Wraps the handle with the factory recorded for the native object's type; a null handle gives null.
	 */
	public static <T extends NObject> T fromHandle(HNObject handle, Class<T> objectClass) {
		if (handle == null) {
			return null;
		}
		NTypeMap.load(objectClass);
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(NObjectGetType(handle, rhType));
		return objectClass.cast(NTypeMap.factoryOf(rhType.getValue().getPointer(), objectClass).fromHandle(handle));
	}

	/**
	 * Boolean, Integer and NEnum settings travel as int, Double as double.
	 */
	public Object getProperty(String name, Class<?> valueClass) {
		if (valueClass == Double.class) {
			DoubleByReference rValue = new DoubleByReference();
			NResult.check(NObjectGetPropertyDouble(handle, name, rValue));
			return rValue.getValue();
		}
		IntByReference rValue = new IntByReference();
		NResult.check(NObjectGetPropertyInt(handle, name, rValue));
		if (valueClass == Boolean.class) {
			return rValue.getValue() != 0;
		}
		if (valueClass == Integer.class) {
			return rValue.getValue();
		}
		return NTypes.getEnum(rValue.getValue(), NTypes.getEnumMap(valueClass.asSubclass(NEnum.class)));
	}

	public void setProperty(String name, Class<?> valueClass, Object value) {
		if (valueClass == Double.class) {
			NResult.check(NObjectSetPropertyDouble(handle, name, (Double) value));
			return;
		}
		int intValue = valueClass == Boolean.class ? ((Boolean) value ? 1 : 0)
				: valueClass == Integer.class ? (Integer) value : ((NEnum) value).getValue();
		NResult.check(NObjectSetPropertyInt(handle, name, intValue));
	}
}
