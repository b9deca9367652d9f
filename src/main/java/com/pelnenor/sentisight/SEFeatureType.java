/*
 * Mirrors a native enumeration as three Java constants carrying the numbers 1 to 3. Class
 * initialization binds the native methods to the SentiSight library and registers the enum with
 * NTypeMap. get turns a number back into a constant through the LOOKUP map, and nativeTypeOf wraps
 * the native type handle as an NType.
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

public enum SEFeatureType implements NEnum {

	BLOB(1),
	SHAPE(2),
	COMBINED(3);

	private static native int SEFeatureTypeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SEFeatureTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Nulling hValue hands the handle to the returned NType, so the finally block deals
			// with the handle itself only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static final Map<Integer, SEFeatureType> LOOKUP = NTypes.getEnumMap(SEFeatureType.class);

	static {
		Native.register(SEFeatureType.class, SentiSight.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SEFeatureTypeTypeOf(rhValue);
			}
		}, SEFeatureType.class);
	}

	public static SEFeatureType get(int enumValue) {
		return NTypes.getEnum(enumValue, LOOKUP);
	}

	private int value;

	SEFeatureType(int enumValue) {
		this.value = enumValue;
	}

	public int getValue() {
		return this.value;
	}

}
