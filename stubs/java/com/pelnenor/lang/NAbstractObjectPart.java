package com.pelnenor.lang;

/**
 * Replaces the maker's class of the same name: a part of an object that works through its owner's handle.
 */
public abstract class NAbstractObjectPart {

	protected final NObject owner;

	protected NAbstractObjectPart(NObject owner) {
		this.owner = owner;
	}
}
