/*
 * Tests SERecognition with models learned from single 32x32 CHECKER or RINGS images. It checks
 * holding models under String or Integer ids, and locking them while held. It finds a pattern
 * placed in a 96x80 scene and reads its place back as shape corners and 3x3 transforms. It also
 * covers the threshold, tracking, and the tracking image settings. Each test has its own engine
 * through the instance fields.
 */
package com.pelnenor.sentisight;

import static com.pelnenor.sentisight.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelnenor.graphics.PointD;
import com.pelnenor.graphics.Size;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecognitionTest {

	private final SEEngine engine = new SEEngine();
	private final SEEngine.SERecognition recognition = engine.getRecognition();

	/**
	 * Each call learns a new model from one image. With generalize false the model stays
	 * ungeneralized, which addModel refuses.
	 */
	private SEModel learned(java.util.function.IntBinaryOperator pattern, boolean generalize) {
		SEModel model = engine.createModel();
		engine.getLearning().addToModel(model, image(32, 32, pattern));
		if (generalize) engine.getLearning().generalizeModel(model);
		return model;
	}

	/**
	 * Ids may be of any type: here a String and an Integer, which getModelIds returns in the order
	 * added.
	 */
	private void holdCheckerAndRings() {
		recognition.addModel(learned(CHECKER, true), "checker");
		recognition.addModel(learned(RINGS, true), 2);
	}

	@Test
	void holdsModelsUnderTheirIds() {
		// Empty and ungeneralized models are refused through the status, not an exception.
		assertEquals(SEStatus.MODEL_IS_EMPTY, recognition.addModel(engine.createModel(), 1));
		assertEquals(SEStatus.MODEL_IS_NOT_GENERALIZED, recognition.addModel(learned(CHECKER, false), 1));
		SEModel checker = learned(CHECKER, true);
		SEModel rings = learned(RINGS, true);
		assertEquals(SEStatus.SUCCEEDED, recognition.addModel(checker, "checker"));
		assertEquals(SEStatus.SUCCEEDED, recognition.addModel(rings, 2));
		// An id already held throws, even when the same model is given again.
		assertThrows(IllegalArgumentException.class, () -> recognition.addModel(rings, 2));
		assertArrayEquals(new Object[] {"checker", 2}, recognition.getModelIds());
		assertTrue(checker.isLocked());
		// Removing a model releases its lock. Removing an id no longer held throws, and
		// removeAllModels unlocks every model it held.
		recognition.removeModel("checker");
		assertFalse(checker.isLocked());
		assertThrows(IllegalArgumentException.class, () -> recognition.removeModel("checker"));
		recognition.removeAllModels();
		assertFalse(rings.isLocked());
		assertEquals(0, recognition.getModelIds().length);
	}

	@Test
	void recognizesAModelAtItsPlace() {
		holdCheckerAndRings();
		// The scene puts the checker's top left corner at (20, 12) on gray 128.
		assertTrue(recognition.recognize(scene(CHECKER, 32, 20, 12)));
		assertEquals(1, recognition.getRecognitionDetails().size());
		SERecognitionDetails details = recognition.getRecognitionDetails().get(0);
		assertEquals("checker", details.getModelId());
		// The pattern is copied unchanged into the scene, so the score is within 0.01 of 1.
		assertEquals(1, details.getScore(), 0.01);
		assertFalse(details.isTracked());
		// With the default AUTO transform type, this pure shift is reported as SIMILARITY.
		assertEquals(SERecTransformType.SIMILARITY, details.getTransformType());
		SEShape shape = details.getShape();
		// The shape in the result is locked, so editing it throws IllegalStateException.
		assertTrue(shape.isLocked());
		assertThrows(IllegalStateException.class, () -> shape.translate(new PointD(1, 1)));
		List<PointD> corners = shape.getPoints();
		// The model's 32x32 box moved by (20, 12): corner (0,0) becomes (20,12) and corner (32,32)
		// becomes (52,44).
		double[][] expected = {{20, 12}, {52, 12}, {52, 44}, {20, 44}};
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i][0], corners.get(i).getX());
			assertEquals(expected[i][1], corners.get(i).getY());
		}
		// Row-major matrices with the shift in the last column; the image-to-model matrix negates
		// it to undo the move.
		assertArrayEquals(new double[][] {{1, 0, 20}, {0, 1, 12}, {0, 0, 1}}, details.getModelToImageTransform());
		assertArrayEquals(new double[][] {{1, 0, -20}, {0, 1, -12}, {0, 0, 1}}, details.getImageToModelTransform());
		// Asking for another transform type still gives a four-corner shape, and for this pure
		// shift the PERSPECTIVE and SIMILARITY matrices equal the default ones.
		assertEquals(4, details.getShape(SERecTransformType.AFFINE).getPoints().size());
		assertArrayEquals(details.getModelToImageTransform(),
				details.getModelToImageTransform(SERecTransformType.PERSPECTIVE));
		assertArrayEquals(details.getImageToModelTransform(),
				details.getImageToModelTransform(SERecTransformType.SIMILARITY));

		assertTrue(recognition.recognize(scene(RINGS, 32, 40, 30)));
		// The id keeps its Integer type through recognition.
		assertEquals(2, recognition.getRecognitionDetails().get(0).getModelId());
		// A scene of other stripes matches no model, and the previous details are replaced by an
		// empty list.
		assertFalse(recognition.recognize(image(96, 80, (x, y) -> (x / 7 + y / 3) % 3 * 60 + 10)));
		assertEquals(0, recognition.getRecognitionDetails().size());

		// A threshold above the perfect score rejects even the exact copy; 0.8 then restores the
		// default.
		recognition.setThreshold(1.01);
		assertFalse(recognition.recognize(scene(CHECKER, 32, 20, 12)));
		recognition.setThreshold(0.8);
		// With tracking on, the first recognition of the scene is not tracked and the second of
		// the same scene is. The tracked result reports the AFFINE type set here.
		recognition.setUseTracking(true);
		recognition.setTransformType(SERecTransformType.AFFINE);
		recognition.recognize(scene(CHECKER, 32, 20, 12));
		assertFalse(recognition.getRecognitionDetails().get(0).isTracked());
		recognition.recognize(scene(CHECKER, 32, 20, 12));
		assertTrue(recognition.getRecognitionDetails().get(0).isTracked());
		assertEquals(SERecTransformType.AFFINE, recognition.getRecognitionDetails().get(0).getTransformType());
	}

	@Test
	void readsTheDetailsList() {
		holdCheckerAndRings();
		// Checker at (0,0), rings at (48,8), gray 128 elsewhere, so both held models are found in
		// one call.
		recognition.recognize(image(96, 48, (x, y) -> x < 32 && y < 32 ? CHECKER.applyAsInt(x, y)
				: x >= 48 && x < 80 && y >= 8 && y < 40 ? RINGS.applyAsInt(x - 48, y - 8) : 128));
		SEEngine.SERecognition.RecognitionDetailsCollection list = recognition.getRecognitionDetails();
		// The list holds two entries, checker first; toArray and get give the same entries.
		assertEquals(2, list.size());
		Object[] array = list.toArray();
		assertEquals(2, array.length);
		assertEquals("checker", ((SERecognitionDetails) array[0]).getModelId());
		assertEquals(2, ((SERecognitionDetails) array[1]).getModelId());
		assertEquals(2, list.get(1).getModelId());
		// Indexes past the end throw, as java.util.List requires.
		assertThrows(IndexOutOfBoundsException.class, () -> list.get(2));
	}

	@Test
	void keepsTrackingImageSizeAndResolutions() {
		recognition.setTrackingImageSize(new Size(64, 48));
		assertEquals(64, recognition.getTrackingImageSize().getWidth());
		assertEquals(48, recognition.getTrackingImageSize().getHeight());
		// This overload also sets both resolutions and the aspect-ratio flag, each read back
		// below.
		recognition.setTrackingImageSize(new Size(32, 24), 1.5f, 2.5f, true);
		assertEquals(32, recognition.getTrackingImageSize().getWidth());
		assertEquals(1.5f, recognition.getTrackingImageHorizontalResolution());
		assertEquals(2.5f, recognition.getTrackingImageVerticalResolution());
		assertTrue(recognition.isTrackingImageResolutionIsAspectRatio());
		// A negative width is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> recognition.setTrackingImageSize(new Size(-1, 24)));
	}
}
