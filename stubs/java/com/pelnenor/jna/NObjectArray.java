package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.PointerType;

/**
 * Replaces the maker's class of the same name: passes the handles of the given objects as a native array
 * (NULL for a null or empty Java array).
 */
public final class NObjectArray<T extends NObject> extends PointerType {

	/**
	 * JNA needs it to map the type.
	 */
	public NObjectArray() {
	}

	public NObjectArray(Class<T> elementClass, T[] objects) {
		if (objects != null && objects.length != 0) {
			Memory memory = new Memory((long) objects.length * Native.POINTER_SIZE);
			for (int i = 0; i < objects.length; i++) {
				HNObject handle = NObject.toHandle(objects[i]);
				memory.setPointer((long) i * Native.POINTER_SIZE, handle == null ? null : handle.getPointer());
			}
			setPointer(memory);
		}
	}

	public void dispose() {
		if (getPointer() != null) {
			((Memory) getPointer()).close();
		}
	}
}
