package com.pelnenor.geometry;

/**
 * Replaces the maker's class of the same name, which the engine loads with its related classes. The geometry
 * structures of this replacement need no registration, so it holds nothing.
 */
public final class NGeometry {

	private NGeometry() {
	}
}
