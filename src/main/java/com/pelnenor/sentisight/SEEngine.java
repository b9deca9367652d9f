/*
 * Wraps one engine object of the SentiSight native library, bound through JNA, and exposes its
 * background separation, model learning and recognition functions through three part objects that
 * all reach the native side through the same owner handle. Each operation builds by-reference
 * out-parameters, calls a static native function, and passes the integer result code to
 * NResult.check before reading those outputs. Objects that come back as handles are wrapped as
 * NImage, NBuffer, SEModel or NType instances. The wrapping is arranged so that a handle is
 * released if wrapping fails. Settings are stored as named properties on the engine itself, so the
 * part getters and setters only forward names and types to the owner. The static block binds the
 * natives and registers the type with NTypeMap, so handles of this type can be turned back into
 * SEEngine wrappers.
 */
package com.pelnenor.sentisight;

import com.pelnenor.geometry.NGeometry;
import com.pelnenor.geometry.jna.NSizeData;
import com.pelnenor.graphics.Size;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NAbstractObjectPart;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/**
 * Extends NObject, which supplies the handle and the property access that every part relies on;
 * instances come either from the public constructor or from the factory registered in the static
 * block.
 */
public final class SEEngine extends NObject {

	/**
	 * Pairs the status the native learner reported with the reference id it wrote; built only
	 * inside this file from the out-parameters of the addToModel calls.
	 */
	public static final class AddResult {

		private SEStatus status;
		/**
		 * Raw integer from the native ref id out-parameter; removeFromModel takes an id of the
		 * same type.
		 */
		private int refId;

		private AddResult(SEStatus status, int refId) {
			this.status = status;
			this.refId = refId;
		}

		public int getRefId() {
			return refId;
		}

		public SEStatus getStatus() {
			return status;
		}

	}

	/**
	 * Outcome of one accumulateBackground call: the need-more-frames flag as written by the native
	 * side, and the returned background handle wrapped as an NImage.
	 */
	public static final class AccumulateBackgroundResult {

		private boolean needMoreFrames;
		private NImage background;

		private AccumulateBackgroundResult(boolean needsMoreFrames,
				NImage accumulatedBackground) {
			this.needMoreFrames = needsMoreFrames;
			this.background = accumulatedBackground;
		}

		public NImage getBackground() {
			return background;
		}

		public boolean isNeedMoreFrames() {
			return needMoreFrames;
		}
	}

	/**
	 * Holds the four outputs of one separate call; each of the three images is wrapped from a
	 * separate handle handed out by that call.
	 */
	public static final class SeparateResult {

		private boolean isForeground;
		private NImage mask;
		private NImage background;
		private NImage segmented;

		private SeparateResult(boolean isForeground, NImage mask,
				NImage background, NImage segmented) {
			this.isForeground = isForeground;
			this.mask = mask;
			this.background = background;
			this.segmented = segmented;
		}

		public boolean isForeground() {
			return isForeground;
		}

		public NImage getBackground() {
			return background;
		}

		public NImage getMask() {
			return mask;
		}

		public NImage getSegmented() {
			return segmented;
		}
	}

	/**
	 * Keeps no state of its own: every method reaches the native engine through owner, the
	 * SEEngine passed to the constructor, so this part is valid only while that engine is.
	 */
	public static final class SESeparation extends NAbstractObjectPart {

		public static final int PARAMETER_USE_ADAPTIVE_ALG = 50000;

		SESeparation(SEEngine owner) {
			super(owner);
		}

		/**
		 * Feeds one frame to the native background accumulator; callers can keep calling while the
		 * result reports that more frames are needed.
		 */
		public AccumulateBackgroundResult accumulateBackground(NImage image) {
			if (image == null) {
				throw new NullPointerException("image");
			}
			HNObjectByReference rhBackground = new HNObjectByReference();
			BooleanByReference rNeedMoreFrames = new BooleanByReference();
			NResult.check(SESepAccumulateBackgroundEx(owner.getHandle(), image.getHandle(),
					rhBackground, rNeedMoreFrames));
			// The handle is copied to a local so ownership can be tracked: after fromHandle
			// succeeds the local is nulled and the finally unref becomes a no-op, but if
			// fromHandle throws, the finally releases the native reference instead of leaking it.
			HNObject hBackground = rhBackground.getValue();
			try {
				NImage background = NObject.fromHandle(hBackground, true, true, NImage.class);
				hBackground = null;
				return new AccumulateBackgroundResult(rNeedMoreFrames.getValue(), background);
			} finally {
				NObject.unref(hBackground);
			}

		}

		public int getObjectModelSize() {
			return getObjectModelSize(0);
		}

		/**
		 * The native size type can exceed int on 64-bit platforms, so the value is read as a long
		 * and range-checked before narrowing; for example 3000000000 is above Integer.MAX_VALUE
		 * (2147483647) and raises ArithmeticException instead of wrapping to a negative int.
		 */
		public int getObjectModelSize(int flags) {
			NativeSizeByReference rValue = new NativeSizeByReference();
			NResult.check(SESepGetObjectModelSizeEx(owner.getHandle(), flags, rValue));
			long value = rValue.getValue().longValue();
			if (value < 0 || value > Integer.MAX_VALUE) {
				throw new ArithmeticException();
			}
			return (int) value;
		}

		/**
		 * Produces the mask, background and segmented images for one frame, plus the foreground
		 * flag, in a single native call.
		 */
		public SeparateResult separate(NImage image) {
			if (image == null) {
				throw new NullPointerException("image");
			}
			HNObjectByReference rhMask = new HNObjectByReference();
			HNObjectByReference rhBackground = new HNObjectByReference();
			HNObjectByReference rhSegmented = new HNObjectByReference();
			BooleanByReference rIsForeground = new BooleanByReference();
			NResult.check(SESepSeparateEx(owner.getHandle(), image.getHandle(), rhMask,
					rhBackground, rhSegmented, rIsForeground));
			// All three handles are read before any wrapping so the finally block can release
			// whichever were not yet claimed; for example, if wrapping the background throws, the
			// mask is already owned and nulled, while the background and segmented handles are
			// unrefed.
			HNObject hMask = rhMask.getValue();
			HNObject hBackground = rhBackground.getValue();
			HNObject hSegmented = rhSegmented.getValue();
			try {
				NImage mask = NObject.fromHandle(hMask, true, true, NImage.class);
				hMask = null;
				NImage background = NObject.fromHandle(hBackground, true, true, NImage.class);
				hBackground = null;
				NImage segmented = NObject.fromHandle(hSegmented, true, true, NImage.class);
				hSegmented = null;
				return new SeparateResult(rIsForeground.getValue(), mask, background, segmented);
			} finally {
				NObject.unref(hMask);
				NObject.unref(hBackground);
				NObject.unref(hSegmented);
			}
		}

		/**
		 * Loads from the bytes between the buffer's position and limit, with flags fixed at 0; the
		 * returned value is the size the native call reported through rSize.
		 */
		public int loadObjectModel(ByteBuffer buffer) {
			if (buffer == null) {
				throw new NullPointerException("buffer");
			}
			NativeSizeByReference rSize = new NativeSizeByReference();
			try {
				NResult
						.check(SESepLoadObjectModelFromMemoryEx(owner.getHandle(), buffer,
								new NativeSize(buffer.remaining()), 0, rSize));
				return rSize.getValue().intValue();
			} finally {
				// Moving the position in finally leaves the buffer just past the consumed bytes,
				// so consecutive models stored in one buffer can be read in turn; it also runs
				// when check throws, using whatever size the native call wrote.
				buffer.position(buffer.position() + rSize.getValue().intValue());
			}
		}

		public int loadObjectModel(NBuffer buffer) {
			return loadObjectModel(buffer, 0);
		}

		/**
		 * Unlike the ByteBuffer overload there is no position to advance; the caller only receives
		 * the size reported by the native call.
		 */
		public int loadObjectModel(NBuffer buffer, int flags) {
			if (buffer == null) {
				throw new NullPointerException("buffer");
			}
			NativeSizeByReference rSize = new NativeSizeByReference();
			NResult.check(SESepLoadObjectModelFromMemoryN(owner.getHandle(), buffer.getHandle(),
					flags, rSize));
			return rSize.getValue().intValue();
		}

		public int saveObjectModel(ByteBuffer buffer) {
			return saveObjectModel(buffer, 0);
		}

		/**
		 * Writes into the space between position and limit, whose length is passed as the
		 * capacity; the position then moves past the reported size, as in loadObjectModel.
		 */
		public int saveObjectModel(ByteBuffer buffer, int flags) {
			if (buffer == null) {
				throw new NullPointerException("buffer");
			}
			NativeSizeByReference rSize = new NativeSizeByReference();
			try {
				NResult.check(SESepSaveObjectModelToMemoryEx(owner.getHandle(), buffer,
						new NativeSize(buffer.remaining()), flags, rSize));
				return rSize.getValue().intValue();
			} finally {
				buffer.position(buffer.position() + rSize.getValue().intValue());
			}
		}

		public int saveObjectModel(NBuffer buffer) {
			return saveObjectModel(buffer, 0);
		}

		/**
		 * Writes into a caller-owned native buffer, so nothing here takes or releases a handle.
		 */
		public int saveObjectModel(NBuffer buffer, int flags) {
			if (buffer == null) {
				throw new NullPointerException("buffer");
			}
			NativeSizeByReference rSize = new NativeSizeByReference();
			NResult.check(SESepSaveObjectModelToMemoryDstN(owner.getHandle(), buffer.getHandle(),
					flags, rSize));
			return rSize.getValue().intValue();
		}

		public NBuffer saveObjectModel() {
			return saveObjectModel(0);
		}

		/**
		 * Lets the native side allocate the output buffer and return it as a handle; the local is
		 * nulled after wrapping so the finally unref only runs when fromHandle failed.
		 */
		public NBuffer saveObjectModel(int flags) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(SESepSaveObjectModelToMemoryN(owner.getHandle(), flags, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NBuffer value = NObject.fromHandle(hValue, NBuffer.class);
				hValue = null;
				return value;
			} finally {
				NObject.unref(hValue);
			}
		}

		/**
		 * Same flow as the ByteBuffer loadObjectModel, with flags fixed at 0, including the
		 * position advance in finally.
		 */
		public int loadHolderModel(ByteBuffer buffer) {
			if (buffer == null) {
				throw new NullPointerException("buffer");
			}
			NativeSizeByReference rSize = new NativeSizeByReference();
			try {
				NResult
						.check(SESepLoadHolderModelFromMemoryEx(owner.getHandle(), buffer,
								new NativeSize(buffer.remaining()), 0, rSize));
				return rSize.getValue().intValue();
			} finally {
				buffer.position(buffer.position() + rSize.getValue().intValue());
			}
		}

		public int loadHolderModel(NBuffer buffer) {
			return loadHolderModel(buffer, 0);
		}

		public int loadHolderModel(NBuffer buffer, int flags) {
			if (buffer == null) {
				throw new NullPointerException("buffer");
			}
			NativeSizeByReference rSize = new NativeSizeByReference();
			NResult.check(SESepLoadHolderModelFromMemoryN(owner.getHandle(), buffer.getHandle(),
					flags, rSize));
			return rSize.getValue().intValue();
		}

		/**
		 * The three reset calls each act on one native model of this engine, and none of them
		 * touches the Java-side state.
		 */
		public void resetHolderModel() {
			NResult.check(SESepResetHolderModel(owner.getHandle()));
		}

		public void resetBackgroundModel() {
			NResult.check(SESepResetBackgroundModel(owner.getHandle()));
		}

		public void resetObjectModel() {
			NResult.check(SESepResetObjectModel(owner.getHandle()));
		}

		/**
		 * NSizeData is a native-side struct that the call fills; it is converted to a Size and
		 * then disposed in finally even when check throws.
		 */
		public Size getImageSize() {
			NSizeData value = new NSizeData();
			try {
				NResult.check(SESepGetImageSize(owner.getHandle(), value));
				return value.getObject();
			} finally {
				value.dispose();
			}
		}

		/**
		 * The Size is copied into a temporary NSizeData for the call; the temporary is always
		 * disposed afterwards.
		 */
		public void setImageSize(Size value) {
			if (value == null) {
				throw new NullPointerException("value");
			}
			NSizeData v = new NSizeData();
			try {
				v.setObject(value);
				NResult.check(SESepSetImageSize(owner.getHandle(), v));
			} finally {
				v.dispose();
			}
		}

		/**
		 * Backed by the engine property AdaptingSep, so the value lives on the owner and not in
		 * this part.
		 */
		public boolean getUseAdaptiveAlg() {
			return ((Boolean) owner.getProperty("AdaptingSep", Boolean.class)).booleanValue();
		}

		public void setUseAdaptiveAlg(boolean useAdaptiveAlg) {
			owner.setProperty("AdaptingSep", Boolean.class, useAdaptiveAlg);
		}

	}

	/**
	 * Stateless like the separation part: learning calls and settings all go to the owner engine,
	 * with the model passed in by the caller.
	 */
	public static final class SELearning extends NAbstractObjectPart {

		public static final int PARAMETER_ENHANCE_MASK = 50100;
		public static final int PARAMETER_MODE = 50101;
		public static final int PARAMETER_GENERALIZATION_TRESHOLD = 50102;
		public static final int PARAMETER_FEATURE_TYPE = 50103;
		public static final int PARAMETER_SHAPE_SCALING_LEVEL = 50104;
		public static final int PARAMETER_IMAGE_RESCALE_FACTOR = 50105;
		public static final int PARAMETER_USE_COLOR_INFORMATION = 50106;

		SELearning(SEEngine owner) {
			super(owner);
		}

		/**
		 * Adds one image to the given model; the native call writes a ref id and a status, which
		 * are returned together instead of being checked here.
		 */
		public AddResult addToModel(SEModel model, NImage image) {
			if (model == null) {
				throw new NullPointerException("model");
			}
			if (image == null) {
				throw new NullPointerException("image");
			}
			IntByReference rStatus = new IntByReference();
			IntByReference rRefId = new IntByReference();
			NResult.check(SELrnAddToModel(owner.getHandle(), model.getHandle(),
					image.getHandle(), rRefId, rStatus));
			// SEStatus.get maps the raw integer the native call wrote to the status type; a
			// failure status is returned, not thrown.
			return new AddResult(SEStatus.get(rStatus.getValue()), rRefId.getValue());
		}

		/**
		 * Adds one image several times, once per mask or shape entry, and returns one AddResult
		 * per entry in the same order.
		 */
		public AddResult[] addToModel(SEModel model, NImage image, NImage[] masks, SEShape[] shapes) {
			if (model == null) {
				throw new NullPointerException("model");
			}
			if (image == null) {
				throw new NullPointerException("image");
			}
			// A null array counts as zero entries, and lengths only have to match when both are
			// non-empty: three masks with null shapes give count 3, while two masks with three
			// shapes throw IllegalStateException.
			int maskCount = masks == null ? 0 : masks.length;
			int shapeCount = shapes == null ? 0 : shapes.length;
			if (maskCount != 0 && shapeCount != 0 && maskCount != shapeCount) {
				throw new IllegalStateException("masks and shapes lengths are different");
			}
			NObjectArray<NImage> m = new NObjectArray<NImage>(NImage.class, masks);
			try {
				NObjectArray<SEShape> s = new NObjectArray<SEShape>(SEShape.class, shapes);
				try {
					// count is the longer of the two lengths, which under the check above is the
					// only non-zero length or the shared one; with both arrays null or empty it is
					// 0.
					int count = Math.max(maskCount, shapeCount);
					// Both output arrays are sized from count and filled by the native call, one
					// ref id and one status per entry, then paired index by index.
					int[] arRefIds = new int[count];
					int[] arStatuses = new int[count];
					NResult.check(SELrnAddToModelEx(owner.getHandle(), model.getHandle(),
							image.getHandle(), count, m, s, arRefIds, arStatuses));

					AddResult[] results = new AddResult[count];
					for (int i = 0; i < results.length; i++) {
						results[i] = new AddResult(SEStatus.get(arStatuses[i]), arRefIds[i]);
					}
					return results;
				} finally {
					s.dispose();
				}
			} finally {
				m.dispose();
			}
		}

		/**
		 * refId is passed through unchanged; whether it belongs to this model is left to the
		 * native side, whose result code check turns into an exception.
		 */
		public void removeFromModel(SEModel model, int refId) {
			if (model == null) {
				throw new NullPointerException("model");
			}
			NResult.check(SELrnRemoveFromModel(owner.getHandle(), model.getHandle(), refId));
		}

		/**
		 * Returns the native status instead of throwing on a non-success status; only the call's
		 * result code is checked.
		 */
		public SEStatus generalizeModel(SEModel model) {
			if (model == null) {
				throw new NullPointerException("model");
			}
			IntByReference rStatus = new IntByReference();
			NResult.check(SELrnGeneralizeModel(owner.getHandle(), model.getHandle(), rStatus));
			return SEStatus.get(rStatus.getValue());
		}

		/**
		 * Learning settings use their own property names, such as LrnFeatureType, apart from the
		 * Rec names the recognition part uses, so the two parts can hold different values on the
		 * same engine.
		 */
		public boolean getEnhanceMask() {
			return ((Boolean) owner.getProperty("EnhanceMask", Boolean.class)).booleanValue();
		}

		public void setEnhanceMask(boolean value) {
			owner.setProperty("EnhanceMask", Boolean.class, value);
		}

		public SELrnMode getMode() {
			return (SELrnMode) owner.getProperty("LrnMode", SELrnMode.class);
		}

		public void setMode(SELrnMode mode) {
			owner.setProperty("LrnMode", SELrnMode.class, mode);
		}

		public double getGeneralizationThreshold() {
			return ((Double) owner.getProperty("GeneralizationThreshold", Double.class))
					.doubleValue();
		}

		public void setGeneralizationThreshold(double value) {
			owner.setProperty("GeneralizationThreshold", Double.class, value);
		}

		public SEFeatureType getFeatureType() {
			return (SEFeatureType) owner.getProperty("LrnFeatureType", SEFeatureType.class);
		}

		public void setFeatureType(SEFeatureType featureType) {
			owner.setProperty("LrnFeatureType", SEFeatureType.class, featureType);
		}

		public int getShapeScalingLevel() {
			return ((Integer) owner.getProperty("LrnShapeScalingLevel", Integer.class)).intValue();
		}

		public void setShapeScalingLevel(int shapeScalingLevel) {
			owner.setProperty("LrnShapeScalingLevel", Integer.class, shapeScalingLevel);
		}

		public double getImageRescaleFactor() {
			return ((Double) owner.getProperty("LrnImageRescaleFactor", Double.class))
					.doubleValue();
		}

		public void setImageRescaleFactor(double imageRescaleFactor) {
			owner.setProperty("LrnImageRescaleFactor", Double.class, imageRescaleFactor);
		}

		public boolean getUseColorInformation() {
			return ((Boolean) owner.getProperty("LrnUseColorInformation", Boolean.class))
					.booleanValue();
		}

		public void setUseColorInformation(boolean value) {
			owner.setProperty("LrnUseColorInformation", Boolean.class, value);
		}

	}

	/**
	 * Holds the models the engine recognizes against, runs recognition on single images, and
	 * exposes the details of the result through a read-only collection bound to the engine.
	 */
	public static final class SERecognition extends NAbstractObjectPart {

		/**
		 * Read-only view of recognition details whose count and items are fetched from the native
		 * side by the engine handle.
		 */
		public static final class RecognitionDetailsCollection
				extends
				NObjectReadOnlyCollection<SERecognitionDetails> {

			protected RecognitionDetailsCollection(SEEngine owner) {
				super(SERecognitionDetails.class, owner);
			}

			/**
			 * Reports support for bulk reads so the base class can fetch all items in one native
			 * fill call through getAllNative.
			 */
			@Override
			protected boolean supportsGetAll() {
				return true;
			}

			@Override
			protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
				return SERecGetRecognitionDetailsEx(handle, index, rhValue);
			}

			@Override
			protected int getAllNative(HNObject handle, NObjectArray<SERecognitionDetails> values,
					int valuesLength) {
				return SERecGetAllRecognitionDetailsEx(handle, values, valuesLength);
			}

			/**
			 * Only the size, indexed-get and fill-array routes are wired; the out-array form,
			 * change notifications and target transform throw UnsupportedOperationException if
			 * called.
			 */
			@Override
			protected int getAllOutNative(HNObject handle, PointerByReference rarhValues,
					IntByReference rValueCount) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected int sizeNative(HNObject handle, IntByReference rValue) {
				return SERecGetRecognitionDetailsCount(handle, rValue);
			}

			@Override
			protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected NTypes.TargetTransform getObjectToCollection() {
				throw new UnsupportedOperationException();
			}

		}

		public static final int PARAMETER_USE_TRACKING = 50200;
		public static final int PARAMETER_SPEED = 50201;
		public static final int PARAMETER_TRANSFORM_TYPE = 50202;
		public static final int PARAMETER_TRESHOLD = 50203;
		public static final int PARAMETER_FEATURE_TYPE = 50204;
		public static final int PARAMETER_SHAPE_SCALING_LEVEL = 50205;
		public static final int PARAMETER_IMAGE_RESCALE_FACTOR = 50207;
		public static final int PARAMETER_USE_COLOR_INFORMATION = 50209;

		/**
		 * Created once in the constructor and returned as the same instance by
		 * getRecognitionDetails.
		 */
		private final RecognitionDetailsCollection recognitionDetails;

		SERecognition(SEEngine owner) {
			super(owner);
			recognitionDetails = new RecognitionDetailsCollection(owner);
		}

		/**
		 * The model id may be any object the NValue conversion accepts; it is converted to a
		 * temporary native value for the call and released afterwards.
		 */
		public SEStatus addModel(SEModel model, Object modelId) {
			if (model == null) {
				throw new NullPointerException("model");
			}
			NValue mid = NValue.fromObject(modelId);
			try {
				IntByReference rStatus = new IntByReference();
				NResult.check(SERecAddModelExN(owner.getHandle(), model.getHandle(),
						NObject.toHandle(mid), rStatus));
				return SEStatus.get(rStatus.getValue());
			} finally {
				// The guard covers a null result from fromObject, so dispose runs only when a
				// native value was created.
				if (mid != null) {
					mid.dispose();
				}
			}
		}

		/**
		 * Converts the id the same way as addModel, so an id must be given in a form that converts
		 * to an equal native value.
		 */
		public void removeModel(Object modelId) {
			NValue mid = NValue.fromObject(modelId);
			try {
				NResult.check(SERecRemoveModelN(owner.getHandle(), NObject.toHandle(mid)));
			} finally {
				if (mid != null) {
					mid.dispose();
				}
			}
		}

		public void removeAllModels() {
			NResult.check(SERecRemoveAllModels(owner.getHandle()));
		}

		/**
		 * Two passes: the first call, with no array and length 0, returns the number of ids, which
		 * sizes the ObjectArray for the second call.
		 */
		public Object[] getModelIds() {
			int count = NResult.check(SERecGetModelIdsN(owner.getHandle(), null, 0));
			ObjectArray modelIds = new ObjectArray(count);
			try {
				// count is reassigned from the second call and getObjectArray(count) takes only
				// that many entries, so a result shorter than the first count does not return
				// stale slots.
				count = NResult.check(SERecGetModelIdsN(owner.getHandle(), modelIds, modelIds
						.length()));
				return modelIds.getObjectArray(count);
			} finally {
				modelIds.dispose();
			}
		}

		/**
		 * Returns the native recognized flag; further detail is read afterwards through
		 * getRecognitionDetails.
		 */
		public boolean recognize(NImage image) {
			if (image == null) {
				throw new NullPointerException("image");
			}
			BooleanByReference rIsRecognized = new BooleanByReference();
			NResult.check(SERecRecognizeImageEx(owner.getHandle(), image.getHandle(), rIsRecognized));
			return rIsRecognized.getValue();
		}

		public Size getTrackingImageSize() {
			NSizeData value = new NSizeData();
			try {
				NResult.check(SERecGetTrackingImageSize(owner.getHandle(), value));
				return value.getObject();
			} finally {
				value.dispose();
			}
		}

		public void setTrackingImageSize(Size value) {
			if (value == null) {
				throw new NullPointerException("value");
			}
			NSizeData v = new NSizeData();
			try {
				v.setObject(value);
				NResult.check(SERecSetTrackingImageSize(owner.getHandle(), v));
			} finally {
				v.dispose();
			}
		}

		/**
		 * Sets the size together with the two resolutions and the aspect-ratio flag in one native
		 * call; the three getters below read these values back one at a time.
		 */
		public void setTrackingImageSize(Size size, float horizontalResolution,
				float verticalResolution, boolean resolutionIsAspectRatio) {
			if (size == null) {
				throw new NullPointerException("size");
			}
			NSizeData s = new NSizeData();
			try {
				s.setObject(size);
				NResult
						.check(SERecSetTrackingImageSizeEx(owner.getHandle(), s, horizontalResolution, verticalResolution, resolutionIsAspectRatio));
			} finally {
				s.dispose();
			}
		}

		public float getTrackingImageVerticalResolution() {
			FloatByReference rValue = new FloatByReference();
			NResult.check(SERecGetTrackingImageVerticalResolution(owner.getHandle(), rValue));
			return rValue.getValue();
		}

		public float getTrackingImageHorizontalResolution() {
			FloatByReference rValue = new FloatByReference();
			NResult.check(SERecGetTrackingImageHorizontalResolution(owner.getHandle(), rValue));
			return rValue.getValue();
		}

		public boolean isTrackingImageResolutionIsAspectRatio() {
			BooleanByReference rValue = new BooleanByReference();
			NResult.check(SERecGetTrackingImageResolutionIsAspectRatio(owner.getHandle(), rValue));
			return rValue.getValue();
		}

		public RecognitionDetailsCollection getRecognitionDetails() {
			return recognitionDetails;
		}

		/**
		 * The tracking and recognition settings below are all engine properties with Rec or
		 * tracking names, forwarded with the Java type the native property is read and written as.
		 */
		public boolean getUseTracking() {
			return ((Boolean) owner.getProperty("UseTracking", Boolean.class)).booleanValue();
		}

		public void setUseTracking(boolean value) {
			owner.setProperty("UseTracking", Boolean.class, value);
		}

		public SERecSpeed getSpeed() {
			return (SERecSpeed) owner.getProperty("RecSpeed", SERecSpeed.class);
		}

		public void setSpeed(SERecSpeed value) {
			owner.setProperty("RecSpeed", SERecSpeed.class, value);
		}

		public SERecTransformType getTransformType() {
			return (SERecTransformType) owner.getProperty("RecTransformType",
					SERecTransformType.class);
		}

		public void setTransformType(SERecTransformType value) {
			owner.setProperty("RecTransformType", SERecTransformType.class, value);
		}

		public double getThreshold() {
			return ((Double) owner.getProperty("RecThreshold", Double.class)).doubleValue();
		}

		public void setThreshold(double value) {
			owner.setProperty("RecThreshold", Double.class, value);
		}

		public SEFeatureType getFeatureType() {
			return (SEFeatureType) owner.getProperty("RecFeatureType", SEFeatureType.class);
		}

		public void setFeatureType(SEFeatureType value) {
			owner.setProperty("RecFeatureType", SEFeatureType.class, value);
		}

		public int getShapeScalingLevel() {
			return ((Integer) owner.getProperty("RecShapeScalingLevel", Integer.class)).intValue();
		}

		public void setShapeScalingLevel(int value) {
			owner.setProperty("RecShapeScalingLevel", Integer.class, value);
		}

		public double getImageRescaleFactor() {
			return ((Double) owner.getProperty("RecImageRescaleFactor", Double.class))
					.doubleValue();
		}

		public void setImageRescaleFactor(double value) {
			owner.setProperty("RecImageRescaleFactor", Double.class, value);
		}

		/**
		 * Read and written as an Integer, like the shape scaling level.
		 */
		public int getTrackingRecognitionPeriod() {
			return ((Integer) owner.getProperty("RecTrackingRecognitionPeriod", Integer.class))
					.intValue();
		}

		public void setTrackingRecognitionPeriod(int value) {
			owner.setProperty("RecTrackingRecognitionPeriod", Integer.class, value);
		}

		public boolean getUseColorInformation() {
			return ((Boolean) owner.getProperty("RecUseColorInformation", Boolean.class))
					.booleanValue();
		}

		public void setUseColorInformation(boolean value) {
			owner.setProperty("RecUseColorInformation", Boolean.class, value);
		}
	}

	public static final int PARAMETER_NUMBER_OF_THREADS = 50206;

	/**
	 * Instance initializers run after the NObject constructor has returned, so each part is built
	 * against an engine that already holds its handle; the getters return these same three
	 * instances for the engine's life.
	 */
	private SELearning learning = new SELearning(this);
	private SERecognition recognition = new SERecognition(this);
	private SESeparation separation = new SESeparation(this);

	/**
	 * Every native returns an integer result code that callers pass to NResult.check, with outputs
	 * coming back through the by-reference arguments; the bodies are bound by Native.register in
	 * the static block.
	 */
	private static native int SEEngineTypeOf(HNObjectByReference rhValue);

	private static native int SECreate(HNObjectByReference rhValue);

	private static native int SECreateModelEx(HNObject handle, int flags,
			HNObjectByReference rhModel);

	private static native int SESepAccumulateBackgroundEx(HNObject handle, HNObject image,
			HNObjectByReference rhBackground, BooleanByReference rNeedMoreFrames);

	private static native int SESepSeparateEx(HNObject handle, HNObject image,
			HNObjectByReference rhMask, HNObjectByReference rhBackground,
			HNObjectByReference rhSegmented, BooleanByReference rIsForeground);

	private static native int SESepGetObjectModelSizeEx(HNObject handle, int flags,
			NativeSizeByReference rValue);

	private static native int SESepLoadObjectModelFromMemoryN(HNObject handle, HNObject buffer,
			int flags, NativeSizeByReference rSize);

	private static native int SESepLoadObjectModelFromMemoryEx(HNObject handle, ByteBuffer buffer,
			NativeSize size, int flags, NativeSizeByReference rSize);

	private static native int SESepSaveObjectModelToMemoryDstN(HNObject handle, HNObject buffer,
			int flags, NativeSizeByReference rSize);

	private static native int SESepSaveObjectModelToMemoryEx(HNObject handle, ByteBuffer buffer,
			NativeSize size, int flags, NativeSizeByReference rSize);

	private static native int SESepSaveObjectModelToMemoryN(HNObject handle, int flags,
			HNObjectByReference rhValue);

	private static native int SESepLoadHolderModelFromMemoryN(HNObject handle, HNObject buffer,
			int flags, NativeSizeByReference rSize);

	private static native int SESepLoadHolderModelFromMemoryEx(HNObject handle, ByteBuffer buffer,
			NativeSize size, int flags, NativeSizeByReference rSize);

	private static native int SESepResetObjectModel(HNObject handle);

	private static native int SESepResetHolderModel(HNObject handle);

	private static native int SESepResetBackgroundModel(HNObject handle);

	private static native int SESepGetImageSize(HNObject handle, NSizeData value);

	private static native int SESepSetImageSize(HNObject handle, NSizeData value);

	private static native int SELrnAddToModel(HNObject handle, HNObject model, HNObject image,
			IntByReference rRefId, IntByReference rStatus);

	private static native int SELrnAddToModelEx(HNObject handle, HNObject model, HNObject image,
			int count, NObjectArray<NImage> masks, NObjectArray<SEShape> shapes,
			int[] arRefIds, int[] arStatuses);

	private static native int SELrnRemoveFromModel(HNObject handle, HNObject model, int refId);

	private static native int SELrnGeneralizeModel(HNObject handle, HNObject model,
			IntByReference rStatus);

	private static native int SERecAddModelExN(HNObject handle, HNObject model, HNObject modelId,
			IntByReference rStatus);

	private static native int SERecRemoveModelN(HNObject handle, HNObject modelId);

	private static native int SERecRemoveAllModels(HNObject handle);

	private static native int SERecGetModelIdsN(HNObject handle, ObjectArray modelIds, int count);

	private static native int SERecRecognizeImageEx(HNObject handle, HNObject image,
			BooleanByReference rIsRecognized);

	private static native int SERecGetTrackingImageSize(HNObject handle, NSizeData value);

	private static native int SERecGetTrackingImageHorizontalResolution(HNObject handle,
			FloatByReference rValue);

	private static native int SERecGetTrackingImageVerticalResolution(HNObject handle,
			FloatByReference rValue);

	private static native int SERecGetTrackingImageResolutionIsAspectRatio(HNObject handle,
			BooleanByReference rValue);

	private static native int SERecSetTrackingImageSize(HNObject handle, NSizeData value);

	private static native int SERecSetTrackingImageSizeEx(HNObject handle, NSizeData size,
			float horizontalResolution, float verticalResolution, boolean resolutionIsAspectRatio);

	private static native int SERecGetRecognitionDetailsCount(HNObject handle,
			IntByReference rValue);

	private static native int SERecGetRecognitionDetailsEx(HNObject handle, int index,
			HNObjectByReference rhValue);

	private static native int SERecGetAllRecognitionDetailsEx(HNObject handle,
			NObjectArray<SERecognitionDetails> values, int valuesLength);

	/**
	 * Static because it runs as the argument of this(...) in the public constructor, before the
	 * object exists; it returns the new native handle for the constructor to claim.
	 */
	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SECreate(rhValue));
		return rhValue.getValue();
	}

	/**
	 * Uses the same hand-off as accumulateBackground: the local is nulled once wrapped, so unref
	 * only runs if fromHandle throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SEEngineTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * claimHandle tells the NObject base whether this wrapper takes over the given reference: the
	 * public constructor passes true for the handle it just created, while the registry factory
	 * passes false.
	 */
	private SEEngine(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public SEEngine() {
		this(create(), true);
	}

	public SEModel createModel() {
		return createModel(0);
	}

	/**
	 * Creates a model in the native engine; the flags go to the native call unchanged, and
	 * createModel() passes 0.
	 */
	public SEModel createModel(int flags) {
		HNObjectByReference rhModel = new HNObjectByReference();
		NResult.check(SECreateModelEx(getHandle(), flags, rhModel));
		// value stays null if fromHandle throws, which is what the finally tests to decide whether
		// the handle still needs releasing; on success the model owns the handle.
		SEModel value = null;
		try {
			value = fromHandle(rhModel.getValue(), SEModel.class);
			return value;
		} finally {
			if (value == null) {
				unref(rhModel.getValue());
			}
		}
	}

	public SELearning getLearning() {
		return learning;
	}

	public SESeparation getSeparation() {
		return separation;
	}

	public SERecognition getRecognition() {
		return recognition;
	}

	/**
	 * NumThreads is an engine-level property, so it applies to all three parts rather than to one
	 * of them.
	 */
	public int getNumberOfThreads() {
		return ((Integer) getProperty("NumThreads", Integer.class)).intValue();
	}

	public void setNumberOfThreads(int value) {
		setProperty("NumThreads", Integer.class, value);
	}

	static {
		// Binds every static native method of this class to the library named by
		// SentiSight.NATIVE_LIBRARY; this must happen before any native call, which the class
		// initializer guarantees.
		Native.register(SEEngine.class, SentiSight.NATIVE_LIBRARY);

		// Registers how to get the native type and how to wrap a handle of that type as SEEngine,
		// along with the listed related classes.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SEEngineTypeOf(rhValue);
			}
		}, SEEngine.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				// Registry-made wrappers pass false for claimHandle, unlike the public
				// constructor, which claims the handle it created.
				return new SEEngine(handle, false);
			}
		}, SERecognitionDetails.class, SEModel.class, NGeometry.class, SEStatus.class,
				SEFeatureType.class, SELrnMode.class, SERecSpeed.class);
	}
}
