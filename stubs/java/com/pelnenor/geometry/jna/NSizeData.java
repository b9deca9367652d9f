package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.Size;
import com.pelnenor.jna.NStructure;
import com.sun.jna.Structure;

/**
 * Replaces the maker's class of the same name: the native form of a Size.
 */
@Structure.FieldOrder({"width", "height"})
public final class NSizeData extends NStructure<Size> {

	public int width;
	public int height;

	@Override
	public Size getObject() {
		return new Size(width, height);
	}

	@Override
	public void setObject(Size value) {
		width = value.getWidth();
		height = value.getHeight();
	}
}
