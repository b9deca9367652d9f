package com.pelnenor.lang;

/**
 * Replaces the maker's interface of the same name: an enum that travels to native code by its value.
 */
public interface NEnum {

	int getValue();
}
