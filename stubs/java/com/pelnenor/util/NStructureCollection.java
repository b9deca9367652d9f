package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractList;

/**
 * Replaces the maker's class of the same name: a list of values that live in a native object, each passed as a
 * structure. It calls only get, size, set, add, insert, remove, clear and getAll of the native methods.
 */
public abstract class NStructureCollection<T, TData extends NStructure<T>> extends AbstractList<T> {

	private final Class<TData> dataClass;
	private final NObject owner;

	protected NStructureCollection(Class<T> elementClass, Class<TData> dataClass, NObject owner) {
		this.dataClass = dataClass;
		this.owner = owner;
	}

	protected abstract int getNative(HNObject handle, int index, TData value);

	protected abstract int getAllNative(HNObject handle, NStructureArray<T, TData> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	protected abstract int setNative(HNObject handle, int index, TData value);

	protected abstract int addNative(HNObject handle, TData value);

	protected abstract int addWithOutIndexNative(HNObject handle, TData value, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, TData value);

	protected abstract int sizeNative(HNObject handle, IntByReference value);

	protected abstract int getCapacityNative(HNObject handle, IntByReference value);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int clearNative(HNObject handle);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract NTypes.TargetTransform getObjectToCollection();

	private TData toData(T value) {
		TData data = Structure.newInstance(dataClass);
		if (value != null) {
			data.setObject(value);
		}
		return data;
	}

	@Override
	public T get(int index) {
		TData data = toData(null);
		try {
			NResult.check(getNative(owner.getHandle(), index, data));
			return data.getObject();
		} finally {
			data.dispose();
		}
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(owner.getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public T set(int index, T element) {
		T previous = get(index);
		TData data = toData(element);
		try {
			NResult.check(setNative(owner.getHandle(), index, data));
			return previous;
		} finally {
			data.dispose();
		}
	}

	@Override
	public boolean add(T element) {
		TData data = toData(element);
		try {
			NResult.check(addNative(owner.getHandle(), data));
			return true;
		} finally {
			data.dispose();
		}
	}

	@Override
	public void add(int index, T element) {
		TData data = toData(element);
		try {
			NResult.check(addNative(owner.getHandle(), index, data));
		} finally {
			data.dispose();
		}
	}

	@Override
	public T remove(int index) {
		T previous = get(index);
		NResult.check(removeNative(owner.getHandle(), index));
		return previous;
	}

	@Override
	public void clear() {
		NResult.check(clearNative(owner.getHandle()));
	}

	@Override
	public Object[] toArray() {
		int count = size();
		NStructureArray<T, TData> values = new NStructureArray<T, TData>(dataClass, count);
		try {
			count = NResult.check(getAllNative(owner.getHandle(), values, count));
			Object[] result = new Object[count];
			for (int i = 0; i < count; i++) {
				result[i] = values.get(i);
			}
			return result;
		} finally {
			values.dispose();
		}
	}
}
