package com.pelnenor.sentisight;

import com.pelnenor.images.NImage;

import java.awt.image.BufferedImage;
import java.util.function.IntBinaryOperator;

/**
 * Small gray images made in code for the tests.
 */
final class TestImages {

	static final IntBinaryOperator CHECKER = (x, y) -> (x / 4 + y / 4) % 2 * 200 + 20;
	static final IntBinaryOperator RINGS = (x, y) -> (x * x + y * y) % 97 * 2 + 30;

	static NImage image(int width, int height, IntBinaryOperator gray) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.getRaster().setSample(x, y, 0, gray.applyAsInt(x, y));
			}
		}
		return NImage.fromImage(image);
	}

	/**
	 * A flat scene of gray 128 holding the pattern with its top left corner at (left, top).
	 */
	static NImage scene(IntBinaryOperator pattern, int size, int left, int top) {
		return image(96, 80, (x, y) -> x >= left && x < left + size && y >= top && y < top + size
				? pattern.applyAsInt(x - left, y - top) : 128);
	}

	static int gray(NImage image, int x, int y) {
		return image.toImage().getRaster().getSample(x, y, 0);
	}

	private TestImages() {
	}
}
