package com.pelnenor.graphics;

/**
 * Replaces the maker's class of the same name: an immutable point with double coordinates.
 */
public final class PointD {

	private final double x;
	private final double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
