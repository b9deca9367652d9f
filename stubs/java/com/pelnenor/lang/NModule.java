package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

/**
 * Replaces the maker's class of the same name: a native module record.
 */
public final class NModule extends NObject {

	private static native int NModuleTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NModule.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NModuleTypeOf(rhValue);
			}
		}, NModule.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NModule(handle, false);
			}
		});
	}

	private NModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
