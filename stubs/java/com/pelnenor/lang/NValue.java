package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Replaces the maker's class of the same name: a native value holding an Integer or a String.
 */
public final class NValue extends NObject {

	private static native int NValueTypeOf(HNObjectByReference rhValue);

	private static native int NValueCreateInt(int value, HNObjectByReference rhValue);

	private static native int NValueCreateString(String value, HNObjectByReference rhValue);

	/**
	 * Returns 1 for a string, written to rString, and 0 for an int, written to rInt.
	 */
	private static native int NValueGet(HNObject handle, IntByReference rInt, PointerByReference rString);

	static {
		Native.register(NValue.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NValueTypeOf(rhValue);
			}
		}, NValue.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NValue(handle, false);
			}
		});
	}

	private NValue(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NValue fromObject(Object value) {
		if (value == null) {
			return null;
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		if (value instanceof Integer) {
			NResult.check(NValueCreateInt((Integer) value, rhValue));
		} else if (value instanceof String) {
			NResult.check(NValueCreateString((String) value, rhValue));
		} else {
			throw new IllegalArgumentException("a value is an Integer or a String");
		}
		return new NValue(rhValue.getValue(), true);
	}

	public static Object toObject(NValue value) {
		if (value == null) {
			return null;
		}
		IntByReference rInt = new IntByReference();
		PointerByReference rString = new PointerByReference();
		if (NResult.check(NValueGet(value.getHandle(), rInt, rString)) == 1) {
			return rString.getValue().getString(0, "UTF-8");
		}
		return rInt.getValue();
	}
}
