package com.pelnenor.jna;

import com.sun.jna.Memory;
import com.sun.jna.Structure;

/**
 * Part of the replacement of the maker's core library: a native structure that stands for an immutable Java
 * value, so that the structure collections and arrays can convert either way.
 */
public abstract class NStructure<T> extends Structure {

	public abstract T getObject();

	public abstract void setObject(T value);

	public void dispose() {
		((Memory) getPointer()).close();
	}
}
