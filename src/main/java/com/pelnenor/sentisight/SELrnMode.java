/*
 * Mirrors the native SELrnMode enumeration as three constants numbered 1 to 3, following the same
 * pattern as SEFeatureType. Static initialization registers the native methods and the enum type,
 * get maps a number back to a constant, and nativeTypeOf returns the native type as an NType.
 */
package com.pelnenor.sentisight;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum SELrnMode implements NEnum {

	LOW_PROFILE(1),
	HIGH_PROFILE(2),
	HIGH_PROFILE_EX(3);

	private static native int SELrnModeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SELrnModeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Enum constants are initialized before other static fields, so this map is built from all
	 * three constants before get can use it.
	 */
	private static final Map<Integer, SELrnMode> LOOKUP = NTypes.getEnumMap(SELrnMode.class);

	static {
		Native.register(SELrnMode.class, SentiSight.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SELrnModeTypeOf(rhValue);
			}
		}, SELrnMode.class);
	}

	public static SELrnMode get(int enumValue) {
		return NTypes.getEnum(enumValue, LOOKUP);
	}

	private int value;

	SELrnMode(int enumValue) {
		this.value = enumValue;
	}

	public int getValue() {
		return this.value;
	}

}
