/*
 * Mirrors the native SERecTransformType enumeration as four constants numbered 0 to 3, registered
 * and looked up like the other enums here. SERecognitionDetails sends a constant's getValue() to
 * its Ex native calls and maps the reported type back through get.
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

public enum SERecTransformType implements NEnum {

	AUTO(0),
	PERSPECTIVE(1),
	AFFINE(2),
	SIMILARITY(3);

	private static native int SERecTransformTypeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SERecTransformTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static final Map<Integer, SERecTransformType> LOOKUP = NTypes.getEnumMap(SERecTransformType.class);

	static {
		Native.register(SERecTransformType.class, SentiSight.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SERecTransformTypeTypeOf(rhValue);
			}
		}, SERecTransformType.class);
	}

	public static SERecTransformType get(int enumValue) {
		// SERecognitionDetails.getTransformType feeds the native integer here. What happens for a
		// number with no constant is decided by NTypes.getEnum.
		return NTypes.getEnum(enumValue, LOOKUP);
	}

	private int value;

	SERecTransformType(int enumValue) {
		this.value = enumValue;
	}

	public int getValue() {
		return this.value;
	}

}
