/*
 * Wraps a native model object behind the handle held by NObject. Each method passes getHandle() to
 * a native function bound in the static initializer, routes the returned status through
 * NResult.check and only then reads the out-parameter. The constructor is private, so instances
 * come from the factory registered with NTypeMap. load passes bytes from memory to the native side
 * and returns how many it consumed, while the boolean getters report the model's state.
 */
package com.pelnenor.sentisight;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;

import java.nio.ByteBuffer;

public final class SEModel extends NObject {

	private static native int SEModelTypeOf(HNObjectByReference rhValue);

	private static native int SEModelIsEmpty(HNObject handle, BooleanByReference rValue);

	private static native int SEModelIsLocked(HNObject handle, BooleanByReference rValue);

	private static native int SEModelIsGeneralized(HNObject handle, BooleanByReference rValue);

	private static native int SEModelClear(HNObject handle);

	private static native int SEModelLoadFromMemoryN(HNObject handle, HNObject bufferHandle, int flags, NativeSizeByReference rSize);

	private static native int SEModelLoadFromMemoryEx(HNObject handle, ByteBuffer buffer, NativeSize bufferSize, int flags, NativeSizeByReference rSize);

	private static native int SEModelGetQuality(HNObject handle, int refId, ByteByReference rValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SEModelTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	static {
		Native.register(SEModel.class, SentiSight.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SEModelTypeOf(rhValue);
			}
		}, SEModel.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				// NTypeMap calls this factory to build an SEModel around a handle it already
				// holds, with claimHandle false.
				return new SEModel(handle, false);
			}
		}, SEShape.class);
	}

	private SEModel(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public void clear() {
		NResult.check(SEModelClear(getHandle()));
	}

	public int load(ByteBuffer buffer) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			// The whole remaining region is offered with flag value 0, and rSize receives the
			// consumed byte count. For position 10, limit 110 and a reported size of 40, load
			// returns 40 and the finally block leaves position at 50.
			NResult.check(SEModelLoadFromMemoryEx(getHandle(), buffer, new NativeSize(buffer.remaining()), 0x00000000, rSize));
			return rSize.getValue().intValue();
		} finally {
			// Advance the buffer past the bytes consumed by the native call
			buffer.position(buffer.position() + rSize.getValue().intValue());
		}
	}

	public int load(NBuffer buffer) {
		return load(buffer, 0);
	}

	/**
	 * Unlike the ByteBuffer overload, no position is advanced here. The caller's flags go to the
	 * native call unchanged, and load(NBuffer) supplies 0.
	 */
	public int load(NBuffer buffer, int flags) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		NativeSizeByReference rSize = new NativeSizeByReference();
		NResult.check(SEModelLoadFromMemoryN(getHandle(), buffer.getHandle(), flags, rSize));
		return rSize.getValue().intValue();
	}

	/**
	 * refId is passed straight to the native call, and the result is the byte the native side
	 * wrote.
	 */
	public byte getQuality(int refId) {
		ByteByReference rValue = new ByteByReference();
		NResult.check(SEModelGetQuality(getHandle(), refId, rValue));
		return rValue.getValue();
	}

	/**
	 * isEmpty, isLocked and isGeneralized share one shape: the native call fills a fresh
	 * BooleanByReference, and its status is checked before the value is read.
	 */
	public boolean isEmpty() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(SEModelIsEmpty(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isLocked() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(SEModelIsLocked(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isGeneralized() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(SEModelIsGeneralized(getHandle(), rValue));
		return rValue.getValue();
	}

}
