/*
 * Tests SESeparation. It builds a background model from frames of one size, then splits later
 * frames into a foreground mask, segmented pixels and the background. separate throws
 * IllegalStateException until accumulateBackground has seen enough frames, three in these tests.
 * The object model and holder model are saved, loaded and reset here. A holder model loaded from
 * saved object bytes takes its region out of the mask.
 */
package com.pelnenor.sentisight;

import static com.pelnenor.sentisight.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelnenor.graphics.Size;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class SeparationTest {

	private final SEEngine engine = new SEEngine();
	private final SEEngine.SESeparation separation = engine.getSeparation();

	/** A frame of the given background with a holder of gray 200 and an object of gray 120. */
	private static NImage frame(int background) {
		// The holder covers x 4 to 7, y 2 to 5 and the object x 10 to 13, y 6 to 9, so test points
		// (5,3) and (11,7) fall inside them and (0,0) outside.
		return image(16, 12, (x, y) -> x >= 4 && x < 8 && y >= 2 && y < 6 ? 200
				: x >= 10 && x < 14 && y >= 6 && y < 10 ? 120 : background);
	}

	/**
	 * Three flat gray-50 frames, enough that needMoreFrames is false and separate may run.
	 */
	private void learnBackground() {
		for (int i = 0; i < 3; i++) {
			separation.accumulateBackground(image(16, 12, (x, y) -> 50));
		}
	}

	@Test
	void learnsABackground() {
		// The background is the mean of the frames so far: 40, then (40+50)/2 = 45, then
		// (40+50+60)/3 = 50. needMoreFrames is true for the first two frames only.
		int[] grays = {40, 50, 60};
		for (int i = 0; i < 3; i++) {
			int gray = grays[i];
			SEEngine.AccumulateBackgroundResult result = separation.accumulateBackground(image(16, 12, (x, y) -> gray));
			assertEquals(i < 2, result.isNeedMoreFrames());
			assertEquals(i == 0 ? 40 : i == 1 ? 45 : 50, gray(result.getBackground(), 3, 3));
		}
		// The image size comes from the first frame, 16x12, and a frame of another size throws.
		assertEquals(16, separation.getImageSize().getWidth());
		assertEquals(12, separation.getImageSize().getHeight());
		assertThrows(IllegalArgumentException.class, () -> separation.accumulateBackground(image(8, 8, (x, y) -> 0)));
		// After the size changes, separate throws again as if no background had been learned.
		separation.setImageSize(new Size(8, 8));
		assertEquals(8, separation.getImageSize().getWidth());
		assertThrows(IllegalStateException.class, () -> separation.separate(image(8, 8, (x, y) -> 0)));
	}

	@Test
	void separatesAFrameFromTheBackground() {
		assertThrows(IllegalStateException.class, () -> separation.separate(frame(50)));
		learnBackground();
		SEEngine.SeparateResult result = separation.separate(frame(50));
		assertTrue(result.isForeground());
		// The mask is 255 inside both holder and object and 0 elsewhere. Segmented keeps frame
		// pixels inside the mask (200 for the holder) and 0 outside, and the background stays 50
		// under the holder.
		assertEquals(255, gray(result.getMask(), 5, 3));
		assertEquals(255, gray(result.getMask(), 11, 7));
		assertEquals(0, gray(result.getMask(), 0, 0));
		assertEquals(200, gray(result.getSegmented(), 5, 3));
		assertEquals(0, gray(result.getSegmented(), 0, 0));
		assertEquals(50, gray(result.getBackground(), 5, 3));
		// A uniform frame of 60, 10 above the learned 50, counts as no foreground.
		assertFalse(separation.separate(image(16, 12, (x, y) -> 60)).isForeground());
		// With the adaptive algorithm, three frames whose background is 60 move pixel (0,0) from
		// 50 to 53. Pixel (5,3), covered by the holder, stays 50.
		separation.setUseAdaptiveAlg(true);
		for (int i = 0; i < 3; i++) {
			result = separation.separate(frame(60));
		}
		assertEquals(53, gray(result.getBackground(), 0, 0));
		assertEquals(50, gray(result.getBackground(), 5, 3));
	}

	@Test
	void savesAndLoadsTheObjectModel() {
		learnBackground();
		separation.separate(frame(50));
		// After one separate the object model is 16 bytes; the overload with 0 gives the same
		// size.
		assertEquals(16, separation.getObjectModelSize());
		assertEquals(16, separation.getObjectModelSize(0));
		byte[] saved = separation.saveObjectModel().toByteArray();
		// Saved bytes start with the ASCII magic "SEOB".
		assertEquals("SEOB", new String(saved, 0, 4));
		// Saving into a ByteBuffer at position 2 writes 16 bytes and moves the position to 18. A
		// buffer of only 15 bytes throws.
		ByteBuffer buffer = ByteBuffer.allocate(20);
		buffer.position(2);
		assertEquals(16, separation.saveObjectModel(buffer));
		assertEquals(18, buffer.position());
		assertThrows(IllegalArgumentException.class, () -> separation.saveObjectModel(ByteBuffer.allocate(15)));
		NBuffer destination = new NBuffer(new byte[16]);
		// Saving into an NBuffer at offset 0 gives the same bytes as the first save.
		assertEquals(16, separation.saveObjectModel(destination, 0));
		assertArrayEquals(saved, destination.toByteArray());

		separation.resetObjectModel();
		// A reset object model is 6 bytes.
		assertEquals(6, separation.getObjectModelSize());
		buffer.position(2);
		// Loading reads the 16 bytes from position 2 and leaves the position at 18, and saving
		// then gives the first bytes again.
		assertEquals(16, separation.loadObjectModel(buffer));
		assertEquals(18, buffer.position());
		assertArrayEquals(saved, separation.saveObjectModel(0).toByteArray());
		separation.resetObjectModel();
		assertEquals(16, separation.loadObjectModel(new NBuffer(saved)));
		assertEquals(16, separation.getObjectModelSize());
	}

	@Test
	void holderModelLeavesTheMask() {
		learnBackground();
		// A frame with only the holder, so the saved object model describes the holder region.
		separation.separate(image(16, 12, (x, y) -> x >= 4 && x < 8 && y >= 2 && y < 6 ? 200 : 50));
		byte[] holder = separation.saveObjectModel().toByteArray();
		separation.resetObjectModel();
		// loadHolderModel returns 11 for these bytes, with both the NBuffer and ByteBuffer
		// overloads.
		assertEquals(11, separation.loadHolderModel(new NBuffer(holder), 0));
		SEEngine.SeparateResult result = separation.separate(frame(50));
		// With the holder model loaded, the holder's pixels leave the mask while the object's
		// stay.
		assertEquals(0, gray(result.getMask(), 5, 3));
		assertEquals(255, gray(result.getMask(), 11, 7));
		// Resetting the holder model brings the holder back into the mask.
		separation.resetHolderModel();
		assertEquals(255, gray(separation.separate(frame(50)).getMask(), 5, 3));
		assertEquals(11, separation.loadHolderModel(ByteBuffer.wrap(holder)));
		assertEquals(0, gray(separation.separate(frame(50)).getMask(), 5, 3));
		// Resetting the background model makes separate throw again until new frames are
		// accumulated.
		separation.resetBackgroundModel();
		assertThrows(IllegalStateException.class, () -> separation.separate(frame(50)));
	}
}
