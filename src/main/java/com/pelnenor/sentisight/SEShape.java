/*
 * Wraps a native SentiSight shape as a Java NObject and forwards its geometric operations to
 * functions bound from the SentiSight native library. Each public method passes the shape's handle
 * to one native function, converts PointD values to and from NPointDData structures around the
 * call, and hands the returned status to NResult.check. The point list is exposed through
 * PointCollection, whose overrides map generic NStructureCollection operations onto per-point
 * native calls on the owning shape's handle. The static initializer must run before any native
 * call, since it binds the native methods and registers the type with NTypeMap.
 */
package com.pelnenor.sentisight;

import com.pelnenor.geometry.jna.NPointDData;
import com.pelnenor.graphics.PointD;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NStructureCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class SEShape extends NObject {

	static {
		// Binds this class's native declarations to the library held by SentiSight, and reading
		// that field forces SentiSight's static initializer to load the library first.
		Native.register(SEShape.class, SentiSight.NATIVE_LIBRARY);
		// Registers the native type-of function together with a factory, so code holding a raw
		// handle of this native type can build an SEShape around it; the factory passes
		// claimHandle false, unlike the public constructor, which passes true.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return SEShapeTypeOf(rhValue); 
			}}, SEShape.class, new NObject.FromHandle() {
				public NObject fromHandle(HNObject handle) {
					return new SEShape(handle, false);
				}}
		);
	}

	/**
	 * Each override maps one collection primitive onto a native point function of the owner's
	 * handle; capacity, range removal, add with a returned index, bulk out-array reads, change
	 * notifications and object conversion are not supported and throw
	 * UnsupportedOperationException.
	 */
	public final class PointCollection extends NStructureCollection<PointD, NPointDData> {

		protected PointCollection(SEShape owner) {
			super(PointD.class, NPointDData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NPointDData value) {
			return SEShapeGetPoint(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<PointD, NPointDData> values, int valuesLength) {
			// The bulk read fills a caller-provided structure array of valuesLength elements in
			// one native call instead of fetching points index by index.
			return SEShapeGetPointsEx(handle, values, valuesLength);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, NPointDData value) {
			return SEShapeSetPointEx(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, NPointDData value) {
			return SEShapeAddPointEx(handle, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NPointDData value, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		/**
		 * This index overload of add inserts at a position through the native insert function,
		 * whereas the single-argument add appends through the native add function.
		 */
		@Override
		protected int addNative(HNObject handle, int index, NPointDData value) {
			return SEShapeInsertPointEx(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference value) {
			return SEShapeGetPointCount(handle, value);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return SEShapeRemovePointEx(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return SEShapeClearPoints(handle);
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

	private static native int SEShapeTypeOf(HNObjectByReference rhValue);

	private static native int SEShapeCreate(HNObjectByReference rhValue);

	private static native int SEShapeIsValid(HNObject handle, BooleanByReference rValue);

	private static native int SEShapeIsLocked(HNObject handle, BooleanByReference rValue);

	private static native int SEShapeGetHeading(HNObject handle, DoubleByReference rValue);

	private static native int SEShapeSetHeading(HNObject handle, double value);

	private static native int SEShapeGetCenter(HNObject handle, NPointDData value);

	private static native int SEShapeTestPoint(HNObject handle, NPointDData point, boolean measureDistance, DoubleByReference rDistance);

	private static native int SEShapeRotate(HNObject handle, double angle);

	private static native int SEShapeTranslate(HNObject handle, NPointDData distance);

	private static native int SEShapeScale(HNObject handle, double scale);

	private static native int SEShapeGetPointCount(HNObject handle, IntByReference rValue);

	private static native int SEShapeGetPoint(HNObject handle, int index, NPointDData value);

	private static native int SEShapeGetPointsEx(HNObject handle, NStructureArray<PointD, NPointDData> values, int valuesLength);

	private static native int SEShapeSetPointEx(HNObject handle, int index, NPointDData value);

	private static native int SEShapeAddPointEx(HNObject handle, NPointDData value);

	private static native int SEShapeInsertPointEx(HNObject handle, int index, NPointDData value);

	private static native int SEShapeRemovePointEx(HNObject handle, int index);

	private static native int SEShapeClearPoints(HNObject handle);

	/**
	 * Created once per shape and tied to it, so getPoints returns the same collection instance on
	 * every call.
	 */
	private PointCollection points = new PointCollection(this);

	/**
	 * Allocates a new native shape and returns its handle after the status check; the public
	 * constructor passes it on with claimHandle true.
	 */
	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SEShapeCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SEShapeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		// The handle is set to null once fromHandle succeeds, so the finally block passes a
		// non-null handle to unref only when wrapping threw, releasing the reference the native
		// call returned.
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private SEShape(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public SEShape() {
		this(create(), true);
	}

	/**
	 * The point is copied into a temporary NPointDData, which is disposed in the finally block
	 * whether or not the status check passes; the result is whatever the native call wrote into
	 * rDistance.
	 */
	public double testPoint(PointD point, boolean measureDistance) {
		if (point == null) {
			throw new NullPointerException("point");
		}
		DoubleByReference rDistance = new DoubleByReference();
		NPointDData pointData = new NPointDData();
		try {
			pointData.setObject(point);
			NResult.check(SEShapeTestPoint(getHandle(), pointData, measureDistance, rDistance));
			return rDistance.getValue();
		} finally {
			pointData.dispose();
		}
	}

	/**
	 * Convenience overload that always asks for the distance to be measured.
	 */
	public double testPoint(PointD point) {
		return testPoint(point, true);
	}

	public void rotate(double angle) {
		NResult.check(SEShapeRotate(getHandle(), angle));
	}

	public void translate(PointD distance) {
		if (distance == null) {
			throw new NullPointerException("distance");
		}
		// Same temporary-structure pattern as testPoint: the structure holding the offset is
		// disposed even when the native call fails.
		NPointDData distanceData = new NPointDData();
		try {
			distanceData.setObject(distance);
			NResult.check(SEShapeTranslate(getHandle(), distanceData));
		} finally {
			distanceData.dispose();
		}
	}

	public void scale(double scale) {
		NResult.check(SEShapeScale(getHandle(), scale));
	}

	/**
	 * Reads a native flag through a BooleanByReference out-parameter, checking the call's status
	 * before the value is read.
	 */
	public boolean isValid() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(SEShapeIsValid(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isLocked() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(SEShapeIsLocked(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Heading is read and written only through the native shape; no copy is cached on the Java
	 * side.
	 */
	public double getHeading() {
		DoubleByReference rValue = new DoubleByReference();
		NResult.check(SEShapeGetHeading(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * The center is read into a temporary structure and turned into a PointD with getObject before
	 * dispose runs in the finally block.
	 */
	public PointD getCenter() {
		NPointDData value = new NPointDData();
		try {
			NResult.check(SEShapeGetCenter(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	public void setHeading(double value) {
		NResult.check(SEShapeSetHeading(getHandle(), value));
	}

	public PointCollection getPoints() {
		return points;
	}
}
