package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.PointD;
import com.pelnenor.jna.NStructure;
import com.sun.jna.Structure;

/**
 * Replaces the maker's class of the same name: the native form of a PointD.
 */
@Structure.FieldOrder({"x", "y"})
public final class NPointDData extends NStructure<PointD> {

	public double x;
	public double y;

	@Override
	public PointD getObject() {
		return new PointD(x, y);
	}

	@Override
	public void setObject(PointD value) {
		x = value.getX();
		y = value.getY();
	}
}
