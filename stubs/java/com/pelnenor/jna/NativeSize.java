package com.pelnenor.jna;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * Replaces the maker's class of the same name: the native size_t.
 */
public final class NativeSize extends IntegerType {

	private static final long serialVersionUID = 1L;

	public NativeSize() {
		this(0);
	}

	public NativeSize(long value) {
		super(Native.SIZE_T_SIZE, value, true);
	}
}
