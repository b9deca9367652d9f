package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Replaces the maker's class of the same name: a block of native memory.
 */
public final class NBuffer extends NObject {

	private static native int NBufferTypeOf(HNObjectByReference rhValue);

	private static native int NBufferCreate(byte[] data, int length, HNObjectByReference rhValue);

	/**
	 * Copies up to length bytes into data (which may be null) and returns the buffer's size.
	 */
	private static native int NBufferCopy(HNObject handle, byte[] data, int length);

	static {
		Native.register(NBuffer.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NBufferTypeOf(rhValue);
			}
		}, NBuffer.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NBuffer(handle, false);
			}
		});
	}

	private static HNObject create(byte[] data) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBufferCreate(data, data.length, rhValue));
		return rhValue.getValue();
	}

	private NBuffer(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NBuffer(byte[] data) {
		this(create(data), true);
	}

	public byte[] toByteArray() {
		byte[] data = new byte[NResult.check(NBufferCopy(getHandle(), null, 0))];
		NResult.check(NBufferCopy(getHandle(), data, data.length));
		return data;
	}
}
