package com.pelnenor.lang;

/**
 * Replaces the maker's class of the same name: turns a native result code into a value or an exception.
 */
public final class NResult {

	public static int check(int result) {
		if (result >= 0) {
			return result;
		}
		String message = "native call failed with " + result;
		switch (result) {
		case -2:
			throw new NullPointerException(message);
		case -3:
			throw new IllegalArgumentException(message);
		case -4:
			throw new IndexOutOfBoundsException(message);
		case -5:
			throw new IllegalStateException(message);
		default:
			throw new RuntimeException(message);
		}
	}

	private NResult() {
	}
}
