package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

/**
 * Replaces the maker's class of the same name: a native type record.
 */
public final class NType extends NObject {

	private static native int NTypeTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NType.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NTypeTypeOf(rhValue);
			}
		}, NType.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NType(handle, false);
			}
		});
	}

	private NType(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
