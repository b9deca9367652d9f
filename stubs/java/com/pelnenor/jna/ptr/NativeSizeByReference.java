package com.pelnenor.jna.ptr;

import com.pelnenor.jna.NativeSize;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

/**
 * Replaces the maker's class of the same name: where native code writes a size_t.
 */
public final class NativeSizeByReference extends ByReference {

	public NativeSizeByReference() {
		super(Native.SIZE_T_SIZE);
		getPointer().clear(Native.SIZE_T_SIZE);
	}

	public NativeSize getValue() {
		return new NativeSize(Native.SIZE_T_SIZE == 8 ? getPointer().getLong(0) : getPointer().getInt(0));
	}
}
