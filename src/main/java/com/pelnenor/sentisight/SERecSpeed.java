/*
 * Mirrors the native SERecSpeed enumeration as two constants, using the same registration, lookup
 * and nativeTypeOf pattern as the other enums in this package.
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

public enum SERecSpeed implements NEnum {

	LOW(0),
	/**
	 * The numbers are not consecutive: HIGH carries 256, so getValue() gives 256 where ordinal()
	 * gives 1.
	 */
	HIGH(256);

	private static native int SERecSpeedTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SERecSpeedTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Nulling hValue passes ownership to the returned NType. If fromHandle throws, the
			// finally block still holds the handle.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static final Map<Integer, SERecSpeed> LOOKUP = NTypes.getEnumMap(SERecSpeed.class);

	static {
		Native.register(SERecSpeed.class, SentiSight.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SERecSpeedTypeOf(rhValue);
			}
		}, SERecSpeed.class);
	}

	public static SERecSpeed get(int enumValue) {
		return NTypes.getEnum(enumValue, LOOKUP);
	}

	private int value;

	SERecSpeed(int enumValue) {
		this.value = enumValue;
	}

	public int getValue() {
		return this.value;
	}

}
