package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Replaces the maker's class of the same name: the handle of a native object.
 */
public final class HNObject extends PointerType {

	public HNObject() {
	}

	public HNObject(Pointer pointer) {
		super(pointer);
	}
}
