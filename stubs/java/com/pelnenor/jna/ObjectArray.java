package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NValue;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Replaces the maker's class of the same name: an output array that native code fills with value handles.
 */
public final class ObjectArray extends PointerType {

	private final int length;

	/**
	 * JNA needs it to map the type.
	 */
	public ObjectArray() {
		this(0);
	}

	public ObjectArray(int length) {
		this.length = length;
		if (length > 0) {
			Memory memory = new Memory((long) length * Native.POINTER_SIZE);
			memory.clear();
			setPointer(memory);
		}
	}

	public int length() {
		return length;
	}

	/**
	 * Takes the first count handles, converting each value to its Java object.
	 */
	public Object[] getObjectArray(int count) {
		Object[] objects = new Object[count];
		for (int i = 0; i < count; i++) {
			Pointer p = getPointer().getPointer((long) i * Native.POINTER_SIZE);
			NValue value = NObject.fromHandle(p == null ? null : new HNObject(p), NValue.class);
			try {
				objects[i] = NValue.toObject(value);
			} finally {
				if (value != null) value.dispose();
			}
		}
		return objects;
	}

	public void dispose() {
		if (getPointer() != null) {
			((Memory) getPointer()).close();
		}
	}
}
