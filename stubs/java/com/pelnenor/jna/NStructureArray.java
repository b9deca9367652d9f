package com.pelnenor.jna;

import com.sun.jna.Memory;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

/**
 * Replaces the maker's class of the same name: a contiguous native array of structures.
 */
public final class NStructureArray<T, TData extends NStructure<T>> extends PointerType {

	private Class<TData> dataClass;
	private int elementSize;

	/**
	 * JNA needs it to map the type.
	 */
	public NStructureArray() {
	}

	public NStructureArray(Class<TData> dataClass, int length) {
		this.dataClass = dataClass;
		this.elementSize = Structure.newInstance(dataClass).size();
		if (length > 0) {
			setPointer(new Memory((long) length * elementSize));
		}
	}

	public T get(int index) {
		TData data = Structure.newInstance(dataClass, getPointer().share((long) index * elementSize));
		data.read();
		return data.getObject();
	}

	public void dispose() {
		if (getPointer() != null) {
			((Memory) getPointer()).close();
		}
	}
}
