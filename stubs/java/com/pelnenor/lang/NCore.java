package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.NativeLibrary;

/**
 * Replaces the maker's class of the same name: the native core runtime (libNCore, built from stubs/native).
 */
public final class NCore {

	public interface NativeTypeOf {
		int typeOf(HNObjectByReference rhValue);
	}

	public static final NativeLibrary NATIVE_LIBRARY = NativeLibrary.getInstance("NCore", NTypes.API_OPTIONS);

	private NCore() {
	}
}
