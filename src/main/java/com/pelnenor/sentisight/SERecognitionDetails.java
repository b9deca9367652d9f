/*
 * Reads the properties of a native recognition result through its handle. Each getter calls a
 * native function bound in the static initializer, checks the status with NResult.check and
 * converts the out-value. Flat nine-double arrays become 3x3 matrices via to3x3Matrix, handles are
 * wrapped as SEShape or NValue, and integers become SERecTransformType constants. Overloads taking
 * a SERecTransformType pass that type's number to the Ex native variants.
 */
package com.pelnenor.sentisight;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

public final class SERecognitionDetails extends NObject {

	private static native int SERecognitionDetailsTypeOf(HNObjectByReference rhValue);

	private static native int SERecDetailsGetScore(HNObject handle, DoubleByReference rValue);

	private static native int SERecDetailsIsTracked(HNObject handle, BooleanByReference rValue);

	private static native int SERecDetailsGetModelIdN(HNObject handle, HNObjectByReference rhValue);

	private static native int SERecDetailsGetTransformType(HNObject handle, IntByReference rValue);

	private static native int SERecDetailsGetShape(HNObject handle, HNObjectByReference rhValue);

	/**
	 * The transform natives write into a caller-supplied array, and every Java caller hands them
	 * exactly 9 doubles.
	 */
	private static native int SERecDetailsGetModelToImageTransform(HNObject handle, double[] value);

	private static native int SERecDetailsGetImageToModelTransform(HNObject handle, double[] value);

	private static native int SERecDetailsGetShapeEx(HNObject handle, int transformType, HNObjectByReference rhShape);

	private static native int SERecDetailsGetModelToImageTransformEx(HNObject handle, int transformType, double[] value);

	private static native int SERecDetailsGetImageToModelTransformEx(HNObject handle, int transformType, double[] value);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SERecognitionDetailsTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	static {
		Native.register(SERecognitionDetails.class, SentiSight.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SERecognitionDetailsTypeOf(rhValue);
			}
		}, SERecognitionDetails.class, new FromHandle() {
			// NTypeMap uses this factory to wrap handles of this type; since the constructor is
			// private, instances come from here.
			public NObject fromHandle(HNObject handle) {
				return new SERecognitionDetails(handle, false);
			}
		}, SERecTransformType.class);
	}

	private SERecognitionDetails(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	// Converts a row-major array of 9 values into a 3x3 matrix
	private double[][] to3x3Matrix(double[] array) {
		double[][] result = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Element (i, j) reads index i*3+j, so array[5] lands in result[1][2]. An array
				// shorter than 9 raises ArrayIndexOutOfBoundsException.
				result[i][j] = array[i * 3 + j];
			}
		}
		return result;
	}

	public double[][] getModelToImageTransform() {
		double[] singleRow = new double[9];
		NResult.check(SERecDetailsGetModelToImageTransform(getHandle(), singleRow));
		return to3x3Matrix(singleRow);
	}

	public double[][] getImageToModelTransform() {
		double[] singleRow = new double[9];
		NResult.check(SERecDetailsGetImageToModelTransform(getHandle(), singleRow));
		return to3x3Matrix(singleRow);
	}

	public SEShape getShape(SERecTransformType transformType) {
		HNObjectByReference rhShape = new HNObjectByReference();
		// transformType must not be null, because its getValue() is read before the native call.
		NResult.check(SERecDetailsGetShapeEx(getHandle(), transformType.getValue(), rhShape));
		HNObject hValue = rhShape.getValue();
		try {
			SEShape value = fromHandle(hValue, SEShape.class);
			// Nulling hValue leaves the shape owned by the returned SEShape. The finally block is
			// left holding the handle only if fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public double[][] getModelToImageTransform(SERecTransformType transformType) {
		double[] singleRow = new double[9];
		// Like the no-argument version, but sends transformType's number (for example 2 for
		// AFFINE) to the Ex native function; a null type throws NullPointerException.
		NResult.check(SERecDetailsGetModelToImageTransformEx(getHandle(), transformType.getValue(), singleRow));
		return to3x3Matrix(singleRow);
	}

	public double[][] getImageToModelTransform(SERecTransformType transformType) {
		double[] singleRow = new double[9];
		NResult.check(SERecDetailsGetImageToModelTransformEx(getHandle(), transformType.getValue(), singleRow));
		return to3x3Matrix(singleRow);
	}

	public double getScore() {
		DoubleByReference rValue = new DoubleByReference();
		NResult.check(SERecDetailsGetScore(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isTracked() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(SERecDetailsIsTracked(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * The native id arrives as a value handle. It is wrapped as NValue and turned into a plain
	 * Java object by NValue.toObject, and the wrapper is then disposed, so the caller receives
	 * only the converted object.
	 */
	public Object getModelId() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SERecDetailsGetModelIdN(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue value = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(value);
			} finally {
				// Disposal is skipped when fromHandle returned null, and it still runs if toObject
				// throws.
				if (value != null) value.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	public SERecTransformType getTransformType() {
		IntByReference rValue = new IntByReference();
		NResult.check(SERecDetailsGetTransformType(getHandle(), rValue));
		// The native integer is mapped back to a constant; for example, 3 becomes SIMILARITY.
		return SERecTransformType.get(rValue.getValue());
	}

	public SEShape getShape() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SERecDetailsGetShape(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			SEShape value = fromHandle(hValue, true, true, SEShape.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

}
