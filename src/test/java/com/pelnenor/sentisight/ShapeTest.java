/*
 * Tests SEShape. Its points are edited through a java.util.List, and a 10x10 square is checked for
 * validity, center and signed point tests. Rotate, scale and translate change the points in place,
 * each acting on the result of the last. A shape with only two points is invalid, and a zero scale
 * is rejected.
 */
package com.pelnenor.sentisight;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnenor.graphics.PointD;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShapeTest {

	/**
	 * Takes Object so elements from toArray can be passed without casts at the call sites.
	 */
	private static void assertPoint(double x, double y, Object point) {
		assertEquals(x, ((PointD) point).getX(), 1e-9);
		assertEquals(y, ((PointD) point).getY(), 1e-9);
	}

	private static SEShape square() {
		SEShape shape = new SEShape();
		List<PointD> points = shape.getPoints();
		points.add(new PointD(0, 0));
		points.add(new PointD(10, 0));
		points.add(new PointD(10, 10));
		points.add(new PointD(0, 10));
		return shape;
	}

	@Test
	void pointsAreEditedThroughTheCollection() {
		SEShape shape = new SEShape();
		List<PointD> points = shape.getPoints();
		points.add(new PointD(0, 0));
		points.add(new PointD(2, 2));
		// Inserting at index 1 shifts (2,2) to index 2.
		points.add(1, new PointD(1, 1));
		// set and remove return the element they replace or drop.
		assertPoint(0, 0, points.set(0, new PointD(5, 6)));
		assertPoint(1, 1, points.remove(1));
		Object[] array = points.toArray();
		assertEquals(2, array.length);
		assertPoint(5, 6, array[0]);
		assertPoint(2, 2, points.get(1));
		assertThrows(IndexOutOfBoundsException.class, () -> points.get(2));
		// Index 3 lies past the two-point list, so the insert throws.
		assertThrows(IndexOutOfBoundsException.class, () -> points.add(3, new PointD(0, 0)));
		points.clear();
		assertEquals(0, points.size());
	}

	@Test
	void squareGeometry() {
		SEShape shape = square();
		assertTrue(shape.isValid());
		assertFalse(shape.isLocked());
		assertPoint(5, 5, shape.getCenter());
		// testPoint returns a signed distance to the edge. The center is 5 inside every edge,
		// giving -5; (13,5) is 3 right of edge x = 10, and (10,5) lies on it.
		assertEquals(-5, shape.testPoint(new PointD(5, 5)), 1e-9);
		assertEquals(3, shape.testPoint(new PointD(13, 5)), 1e-9);
		assertEquals(0, shape.testPoint(new PointD(10, 5)), 1e-9);
		// With false only the sign comes back: -1 inside, 1 outside.
		assertEquals(-1, shape.testPoint(new PointD(4, 6), false));
		assertEquals(1, shape.testPoint(new PointD(-4, 6), false));

		// The turn is about the center (5,5) and maps offset (x, y) to (-y, x). Corner (0,0),
		// offset (-5,-5), becomes offset (5,-5), that is (10,0).
		shape.rotate(90);
		assertEquals(90, shape.getHeading(), 1e-9);
		assertPoint(10, 0, shape.getPoints().get(0));
		assertPoint(0, 0, shape.getPoints().get(3));
		// Scaling by 2 about the center doubles offsets: (10,0) becomes (15,-5) and (10,10)
		// becomes (15,15).
		shape.scale(2);
		assertPoint(15, -5, shape.getPoints().get(0));
		assertPoint(15, 15, shape.getPoints().get(1));
		// Translating by (1,2) moves (15,-5) to (16,-3) and the center to (6,7).
		shape.translate(new PointD(1, 2));
		assertPoint(16, -3, shape.getPoints().get(0));
		assertPoint(6, 7, shape.getCenter());
		// setHeading sets the heading outright, not relative to the 90 already applied.
		shape.setHeading(30);
		assertEquals(30, shape.getHeading(), 1e-9);
	}

	@Test
	void invalidShapeOrScaleFails() {
		SEShape shape = new SEShape();
		shape.getPoints().add(new PointD(0, 0));
		shape.getPoints().add(new PointD(1, 1));
		assertFalse(shape.isValid());
		// testPoint on an invalid shape throws IllegalStateException, and scale(0) throws
		// IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> shape.testPoint(new PointD(0, 0)));
		assertThrows(IllegalArgumentException.class, () -> square().scale(0));
	}
}
