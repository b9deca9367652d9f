/*
 * Checks the engine's configuration surface. Each learning, recognition and separation setting
 * must start at a known default and read back what is set. Property lookups must reject bad names
 * and kinds, the enums must map to and from their native integers, each class must report its own
 * native type, and createModel must give separate empty models. Each test builds its own SEEngine,
 * so a setting changed in one test does not reach another.
 */
package com.pelnenor.sentisight;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnenor.lang.NType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class EngineTest {

	/**
	 * Asserts the default before setting, so it only works on an engine whose setting is still
	 * untouched. The new value must differ from the default, or a setter that did nothing would
	 * still pass.
	 */
	private static <T> void setting(Supplier<T> getter, Consumer<T> setter, T defaultValue, T value) {
		assertEquals(defaultValue, getter.get());
		setter.accept(value);
		assertEquals(value, getter.get());
	}

	@Test
	void settingsReadTheirDefaultsAndKeepWhatIsSet() {
		SEEngine engine = new SEEngine();
		// Threads default to 1, then 4 is set and read back.
		setting(engine::getNumberOfThreads, engine::setNumberOfThreads, 1, 4);
		SEEngine.SELearning learning = engine.getLearning();
		setting(learning::getEnhanceMask, learning::setEnhanceMask, false, true);
		setting(learning::getMode, learning::setMode, SELrnMode.HIGH_PROFILE, SELrnMode.HIGH_PROFILE_EX);
		setting(learning::getGeneralizationThreshold, learning::setGeneralizationThreshold, 0.5, 0.25);
		setting(learning::getFeatureType, learning::setFeatureType, SEFeatureType.COMBINED, SEFeatureType.BLOB);
		setting(learning::getShapeScalingLevel, learning::setShapeScalingLevel, 1, 3);
		setting(learning::getImageRescaleFactor, learning::setImageRescaleFactor, 1.0, 0.5);
		setting(learning::getUseColorInformation, learning::setUseColorInformation, false, true);
		SEEngine.SERecognition recognition = engine.getRecognition();
		setting(recognition::getUseTracking, recognition::setUseTracking, false, true);
		setting(recognition::getSpeed, recognition::setSpeed, SERecSpeed.LOW, SERecSpeed.HIGH);
		setting(recognition::getTransformType, recognition::setTransformType, SERecTransformType.AUTO,
				SERecTransformType.AFFINE);
		// The recognition threshold defaults to 0.8, which RecognitionTest restores after raising
		// it.
		setting(recognition::getThreshold, recognition::setThreshold, 0.8, 0.6);
		setting(recognition::getFeatureType, recognition::setFeatureType, SEFeatureType.COMBINED, SEFeatureType.SHAPE);
		setting(recognition::getShapeScalingLevel, recognition::setShapeScalingLevel, 1, 2);
		setting(recognition::getImageRescaleFactor, recognition::setImageRescaleFactor, 1.0, 2.0);
		setting(recognition::getTrackingRecognitionPeriod, recognition::setTrackingRecognitionPeriod, 10, 5);
		setting(recognition::getUseColorInformation, recognition::setUseColorInformation, false, true);
		SEEngine.SESeparation separation = engine.getSeparation();
		setting(separation::getUseAdaptiveAlg, separation::setUseAdaptiveAlg, false, true);
	}

	@Test
	void unknownSettingOrKindFails() {
		SEEngine engine = new SEEngine();
		// Both an unrecognized setting name and a request whose Java class doesn't match the
		// setting's kind end in IllegalArgumentException, never in a default value.
		assertThrows(IllegalArgumentException.class, () -> engine.getProperty("NoSuchSetting", Integer.class));
		assertThrows(IllegalArgumentException.class, () -> engine.getProperty("NumThreads", Double.class));
	}

	@Test
	void enumsMapToAndFromNativeValues() {
		// Each enum constant must survive getValue followed by get. assertSame works because enum
		// constants are singletons.
		for (SEStatus value : SEStatus.values()) assertSame(value, SEStatus.get(value.getValue()));
		for (SELrnMode value : SELrnMode.values()) assertSame(value, SELrnMode.get(value.getValue()));
		for (SEFeatureType value : SEFeatureType.values()) assertSame(value, SEFeatureType.get(value.getValue()));
		for (SERecSpeed value : SERecSpeed.values()) assertSame(value, SERecSpeed.get(value.getValue()));
		for (SERecTransformType value : SERecTransformType.values())
			assertSame(value, SERecTransformType.get(value.getValue()));
		// Native values are not ordinals: HIGH maps to 256 and back. An integer with no constant,
		// such as 1, throws instead of giving null.
		assertEquals(256, SERecSpeed.HIGH.getValue());
		assertSame(SERecSpeed.HIGH, SERecSpeed.get(256));
		assertThrows(IllegalArgumentException.class, () -> SERecSpeed.get(1));
	}

	@Test
	void classesGiveTheirNativeTypesAndTheModuleItsObject() {
		List<NType> types = Arrays.asList(SEEngine.nativeTypeOf(), SEModel.nativeTypeOf(), SEShape.nativeTypeOf(),
				SERecognitionDetails.nativeTypeOf(), SEStatus.nativeTypeOf(), SELrnMode.nativeTypeOf(),
				SEFeatureType.nativeTypeOf(), SERecSpeed.nativeTypeOf(), SERecTransformType.nativeTypeOf());
		// Handle pointers go into a set so duplicates collapse. A size of 9 for nine classes means
		// no two classes share a native type.
		HashSet<Object> handles = new HashSet<Object>();
		for (NType type : types) handles.add(type.getHandle().getPointer());
		assertEquals(9, handles.size());
		assertNotNull(SentiSight.nativeModuleOf().getHandle());
	}

	@Test
	void createModelGivesANewEmptyModel() {
		SEEngine engine = new SEEngine();
		SEModel model = engine.createModel();
		// Both overloads must give models with distinct native handles.
		SEModel other = engine.createModel(0);
		assertTrue(model.isEmpty());
		assertFalse(model.isGeneralized());
		assertNotEquals(model.getHandle(), other.getHandle());
	}
}
