package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.awt.image.BufferedImage;

/**
 * Replaces the maker's class of the same name: a native 8-bit gray image, row-major.
 */
public final class NImage extends NObject {

	private static native int NImageTypeOf(HNObjectByReference rhValue);

	private static native int NImageCreate(int width, int height, byte[] pixels, HNObjectByReference rhValue);

	/**
	 * Writes the size and, where pixels is not null, copies the pixels.
	 */
	private static native int NImageGetPixels(HNObject handle, IntByReference rWidth, IntByReference rHeight,
			byte[] pixels);

	static {
		Native.register(NImage.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NImageTypeOf(rhValue);
			}
		}, NImage.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NImage(handle, false);
			}
		});
	}

	private NImage(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Copies an image of any type, converted to gray.
	 */
	public static NImage fromImage(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage gray = image;
		if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			gray = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			gray.getGraphics().drawImage(image, 0, 0, null);
		}
		byte[] pixels = (byte[]) gray.getRaster().getDataElements(0, 0, width, height, new byte[width * height]);
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NImageCreate(width, height, pixels, rhValue));
		return new NImage(rhValue.getValue(), true);
	}

	public BufferedImage toImage() {
		IntByReference rWidth = new IntByReference();
		IntByReference rHeight = new IntByReference();
		NResult.check(NImageGetPixels(getHandle(), rWidth, rHeight, null));
		byte[] pixels = new byte[rWidth.getValue() * rHeight.getValue()];
		NResult.check(NImageGetPixels(getHandle(), rWidth, rHeight, pixels));
		BufferedImage image = new BufferedImage(rWidth.getValue(), rHeight.getValue(), BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, rWidth.getValue(), rHeight.getValue(), pixels);
		return image;
	}
}
