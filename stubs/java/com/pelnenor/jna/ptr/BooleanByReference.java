package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * Replaces the maker's class of the same name: where native code writes a boolean, as an int.
 */
public final class BooleanByReference extends ByReference {

	public BooleanByReference() {
		super(4);
		getPointer().setInt(0, 0);
	}

	public boolean getValue() {
		return getPointer().getInt(0) != 0;
	}
}
