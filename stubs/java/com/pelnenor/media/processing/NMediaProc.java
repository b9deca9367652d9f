package com.pelnenor.media.processing;

import com.pelnenor.lang.NCore;
import com.sun.jna.NativeLibrary;

/**
 * Replaces the maker's class of the same name. In this replacement the media processing part lives in the
 * core library, so loading it loads libNCore.
 */
public final class NMediaProc {

	public static final NativeLibrary NATIVE_LIBRARY = NCore.NATIVE_LIBRARY;

	private NMediaProc() {
	}
}
