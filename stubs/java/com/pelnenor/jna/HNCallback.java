package com.pelnenor.jna;

import com.sun.jna.PointerType;

/**
 * Replaces the maker's class of the same name: the handle of a native callback. Only its type is used.
 */
public final class HNCallback extends PointerType {
}
