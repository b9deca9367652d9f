/*
 * Loads the SentiSight native library once, during class initialization, and exposes it as
 * NATIVE_LIBRARY so the other classes in this package can bind their native methods against it.
 * nativeModuleOf wraps the handle returned by the native module-of function in an NModule, using
 * the same release-on-failure pattern as the type lookups.
 */
package com.pelnenor.sentisight;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.processing.NMediaProc;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

public final class SentiSight {

	public static final NativeLibrary NATIVE_LIBRARY;
	public static final String DLL_NAME = "SentiSight";

	static {
		try {
			// Ensures the dependent media processing library is loaded first.
			NMediaProc.NATIVE_LIBRARY.getClass();
			// JNA maps DLL_NAME to the platform's file name, for example SentiSight.dll on Windows
			// or libSentiSight.so on Linux.
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
			Native.register(SentiSight.class, NATIVE_LIBRARY);
		} catch (Throwable t) {
			// Wrapping any failure leaves this class uninitialized, so classes whose initializers
			// read NATIVE_LIBRARY fail too instead of binding to a missing library.
			throw new ExceptionInInitializerError(t);
		}
	}

	private static native int SentiSightModuleOf(HNObjectByReference rhValue);

	public static NModule nativeModuleOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SentiSightModuleOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NModule value = NObject.fromHandle(hValue, true, true, NModule.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Never instantiated; the class only holds the library and its static natives.
	 */
	private SentiSight() {
		
	}
}
