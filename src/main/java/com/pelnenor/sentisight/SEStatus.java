/*
 * Maps the integer status codes of the native SentiSight library to Java enum constants and
 * registers the enum with NTypeMap so native values of this type can be converted. Each constant
 * stores its native code, and get turns a code back into a constant through a lookup map built
 * once when the class initializes.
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

public enum SEStatus implements NEnum {

	SUCCEEDED(1),
	MASK_IS_EMPTY(2),
	SHAPE_NOT_VALID(3),
	NOTHING_TO_LEARN(4),
	MODEL_IS_EMPTY(5),
	MODEL_IS_NOT_GENERALIZED(6);

	/**
	 * The JVM creates the enum constants before this field, so they all exist when
	 * NTypes.getEnumMap builds the map from the class.
	 */
	private static final Map<Integer, SEStatus> LOOKUP = NTypes.getEnumMap(SEStatus.class);

	static {
		Native.register(SEStatus.class, SentiSight.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SEStatusTypeOf(rhValue); 
			}}, SEStatus.class
		);
	}

	private static native int SEStatusTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SEStatusTypeOf(rhValue));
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
	 * For example get(3) looks up 3 in LOOKUP; how codes outside 1 to 6 are handled is left to
	 * NTypes.getEnum.
	 */
	public static SEStatus get(int enumValue) {
		return NTypes.getEnum(enumValue, LOOKUP);
	}

	private int value;

	private SEStatus(int enumValue) {
		value = enumValue;
	}

	public int getValue() {
		return value;
	}

}
