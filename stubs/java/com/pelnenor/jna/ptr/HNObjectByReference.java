package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * Replaces the maker's class of the same name: where native code writes a handle.
 */
public final class HNObjectByReference extends ByReference {

	public HNObjectByReference() {
		super(Native.POINTER_SIZE);
		getPointer().setPointer(0, null);
	}

	public HNObject getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNObject(p);
	}
}
