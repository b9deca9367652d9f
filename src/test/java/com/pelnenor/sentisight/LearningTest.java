/*
 * Exercises SELearning on one engine and one model per test. It covers learning whole images,
 * learning regions given by masks and shapes, removing entries, and how adding clears
 * generalization. It also checks the lock a model gets while recognition holds it, and loading a
 * model from bytes laid out by hand.
 */
package com.pelnenor.sentisight;

import static com.pelnenor.sentisight.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelnenor.graphics.PointD;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LearningTest {

	/**
	 * JUnit Jupiter makes a new test instance per test method, so these three fields start fresh
	 * in every test.
	 */
	private final SEEngine engine = new SEEngine();
	private final SEEngine.SELearning learning = engine.getLearning();
	private final SEModel model = engine.createModel();

	/**
	 * Takes flat x, y pairs, so shape(0, 0, 8, 8) is the two points (0,0) and (8,8). An odd count
	 * would overrun the array at coordinates[i + 1].
	 */
	private static SEShape shape(double... coordinates) {
		SEShape shape = new SEShape();
		for (int i = 0; i < coordinates.length; i += 2) {
			shape.getPoints().add(new PointD(coordinates[i], coordinates[i + 1]));
		}
		return shape;
	}

	/**
	 * Every add result carries both fields; a failed add has refId 0.
	 */
	private static void assertResult(SEStatus status, int refId, SEEngine.AddResult result) {
		assertEquals(status, result.getStatus());
		assertEquals(refId, result.getRefId());
	}

	@Test
	void learnsWholeImages() {
		// Reference ids count up from 1 per model in the order of successful adds. A flat gray
		// image gives NOTHING_TO_LEARN with refId 0 and uses up no id.
		assertResult(SEStatus.SUCCEEDED, 1, learning.addToModel(model, image(32, 32, CHECKER)));
		assertResult(SEStatus.SUCCEEDED, 2, learning.addToModel(model, image(32, 32, RINGS)));
		assertResult(SEStatus.NOTHING_TO_LEARN, 0, learning.addToModel(model, image(32, 32, (x, y) -> 90)));
		assertFalse(model.isEmpty());
	}

	@Test
	void learnsRegionsGivenByMasksAndShapes() {
		// The pattern fills the left half; the right half is flat.
		NImage image = image(32, 16, (x, y) -> x < 16 ? CHECKER.applyAsInt(x, y) : 90);
		// Mask value 1 marks the patterned left half, x 0 to 15.
		NImage left = image(32, 16, (x, y) -> x < 16 ? 1 : 0);
		NImage empty = image(32, 16, (x, y) -> 0);
		SEShape right = shape(16, 0, 32, 0, 32, 16, 16, 16);
		SEShape line = shape(0, 0, 8, 8);
		// One result comes back per mask. An all-zero mask gives MASK_IS_EMPTY without consuming
		// an id.
		SEEngine.AddResult[] results = learning.addToModel(model, image, new NImage[] {left, empty}, null);
		assertResult(SEStatus.SUCCEEDED, 1, results[0]);
		assertResult(SEStatus.MASK_IS_EMPTY, 0, results[1]);
		// The right-half rectangle covers only flat gray, so there is nothing to learn. The
		// two-point line is not a valid shape, and the triangle over the pattern succeeds as refId
		// 2.
		results = learning.addToModel(model, image, null, new SEShape[] {right, line, shape(0, 0, 16, 0, 0, 16)});
		assertResult(SEStatus.NOTHING_TO_LEARN, 0, results[0]);
		assertResult(SEStatus.SHAPE_NOT_VALID, 0, results[1]);
		assertResult(SEStatus.SUCCEEDED, 2, results[2]);
		// When masks and shapes are both given, results come back one per index of the paired
		// arrays. Only the second pair covers pattern, so it alone succeeds, as refId 3.
		results = learning.addToModel(model, image, new NImage[] {left, left}, new SEShape[] {right, shape(0, 0, 8, 0, 8, 8)});
		assertResult(SEStatus.NOTHING_TO_LEARN, 0, results[0]);
		assertResult(SEStatus.SUCCEEDED, 3, results[1]);
		// Masks and shapes of different lengths throw IllegalStateException.
		assertThrows(IllegalStateException.class,
				() -> learning.addToModel(model, image, new NImage[] {left, left}, new SEShape[] {right}));
		// An 8x8 mask for a 32x16 image throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> learning.addToModel(model, image, new NImage[] {image(8, 8, CHECKER)}, null));
		// Null or empty region arrays learn nothing and give an empty result array.
		assertEquals(0, learning.addToModel(model, image, null, null).length);
		assertEquals(0, learning.addToModel(model, image, new NImage[0], new SEShape[0]).length);
	}

	@Test
	void removesLearnedEntries() {
		int refId = learning.addToModel(model, image(32, 32, CHECKER)).getRefId();
		learning.removeFromModel(model, refId);
		assertTrue(model.isEmpty());
		// A reference id that has been removed is unknown, so a second removal throws.
		assertThrows(IllegalArgumentException.class, () -> learning.removeFromModel(model, refId));
	}

	@Test
	void generalizesUntilTheNextAdd() {
		// An empty model is reported through the status; no exception is thrown.
		assertEquals(SEStatus.MODEL_IS_EMPTY, learning.generalizeModel(model));
		learning.addToModel(model, image(32, 32, CHECKER));
		assertFalse(model.isGeneralized());
		assertEquals(SEStatus.SUCCEEDED, learning.generalizeModel(model));
		assertTrue(model.isGeneralized());
		// Any successful add clears the generalized flag, so generalizeModel has to run again.
		learning.addToModel(model, image(32, 32, RINGS));
		assertFalse(model.isGeneralized());
	}

	@Test
	void modelStateQualityClearAndLock() {
		int strong = learning.addToModel(model, image(32, 32, CHECKER)).getRefId();
		// x % 2 * 4 gives stripes of 100 and 104, far less contrast than CHECKER's 20 and 220.
		int weak = learning.addToModel(model, image(32, 32, (x, y) -> 100 + x % 2 * 4)).getRefId();
		// & 255 reads each quality as an unsigned 0 to 255 value before comparing.
		assertTrue((model.getQuality(strong) & 255) > (model.getQuality(weak) & 255));
		assertThrows(IllegalArgumentException.class, () -> model.getQuality(99));
		learning.generalizeModel(model);
		assertFalse(model.isLocked());
		// Holding the model in recognition locks it. While locked, adding, removing, clearing and
		// loading all throw IllegalStateException until removeModel releases it.
		engine.getRecognition().addModel(model, 1);
		assertTrue(model.isLocked());
		NImage image = image(32, 32, CHECKER);
		assertThrows(IllegalStateException.class, () -> learning.addToModel(model, image));
		assertThrows(IllegalStateException.class, () -> learning.removeFromModel(model, strong));
		assertThrows(IllegalStateException.class, () -> model.clear());
		assertThrows(IllegalStateException.class, () -> model.load(new NBuffer(new byte[0])));
		engine.getRecognition().removeModel(1);
		model.clear();
		assertTrue(model.isEmpty());
	}

	@Test
	void loadsModelsFromMemory() {
		// 3 padding bytes, a 9-byte header ("SEM1", one byte, an int count) and two 265-byte
		// entries. Each entry is an int refId, a quality byte, two shorts and 256 bytes, giving 3
		// + 9 + 530 = 542.
		ByteBuffer buffer = ByteBuffer.allocate(3 + 9 + 2 * 265).order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(3);
		// The byte after the magic is 1 here, and the loaded model then reports itself
		// generalized. The count of 2 matches the entries written below.
		buffer.put("SEM1".getBytes()).put((byte) 1).putInt(2);
		for (int refId = 7; refId <= 8; refId++) {
			// Quality is refId * 10, so entry 7 gets 70 and entry 8 gets 80.
			buffer.putInt(refId).put((byte) (refId * 10)).putShort((short) 32).putShort((short) 24).put(new byte[256]);
		}
		buffer.position(3);
		// load returns the bytes it read, 9 + 2 * 265 = 539, and moves the position from 3 to 542.
		assertEquals(539, model.load(buffer));
		assertEquals(542, buffer.position());
		assertTrue(model.isGeneralized());
		assertEquals(80, model.getQuality(8));
		// The next add takes id 9, one past the highest loaded id 8.
		assertEquals(9, learning.addToModel(model, image(32, 32, CHECKER)).getRefId());

		// Copies only the 539 model bytes, without the 3 padding bytes.
		byte[] bytes = Arrays.copyOfRange(buffer.array(), 3, 542);
		SEModel other = engine.createModel();
		assertEquals(539, other.load(new NBuffer(bytes)));
		assertEquals(539, other.load(new NBuffer(bytes), 0));
		assertEquals(70, other.getQuality(7));
		// A changed magic makes load throw IllegalArgumentException.
		bytes[0] = 'X';
		assertThrows(IllegalArgumentException.class, () -> other.load(new NBuffer(bytes)));
	}
}
