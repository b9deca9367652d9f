package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.AbstractList;

/**
 * Replaces the maker's class of the same name: a read-only list of objects that a native object holds. Each
 * element is a new wrapper holding its own reference. It calls only get, size and getAll of the native methods.
 */
public abstract class NObjectReadOnlyCollection<T extends NObject> extends AbstractList<T> {

	private final Class<T> elementClass;
	private final NObject owner;

	protected NObjectReadOnlyCollection(Class<T> elementClass, NObject owner) {
		this.elementClass = elementClass;
		this.owner = owner;
	}

	protected abstract boolean supportsGetAll();

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	protected abstract int getAllNative(HNObject handle, NObjectArray<T> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract NTypes.TargetTransform getObjectToCollection();

	private T wrap(HNObject handle) {
		try {
			T value = NObject.fromHandle(handle, elementClass);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	@Override
	public T get(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(owner.getHandle(), index, rhValue));
		return wrap(rhValue.getValue());
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(owner.getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public Object[] toArray() {
		if (!supportsGetAll()) {
			return super.toArray();
		}
		int count = size();
		@SuppressWarnings("unchecked")
		T[] slots = (T[]) Array.newInstance(elementClass, count);
		NObjectArray<T> values = new NObjectArray<T>(elementClass, slots);
		try {
			count = NResult.check(getAllNative(owner.getHandle(), values, count));
			Object[] result = new Object[count];
			for (int i = 0; i < count; i++) {
				result[i] = wrap(new HNObject(values.getPointer().getPointer((long) i * Native.POINTER_SIZE)));
			}
			return result;
		} finally {
			values.dispose();
		}
	}
}
