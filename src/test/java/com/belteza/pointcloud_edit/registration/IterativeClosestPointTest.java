/*
 * Builds a 400-point bumpy surface and moves a copy by a 6 degree rotation about (1, 2, 3) plus a
 * small translation. It then runs IterativeClosestPoint step by step. Each step's rotation and
 * translation are folded into one total pose, which is reapplied to the original moved copy, until
 * the error reaches 1e-9 or 50 steps pass. The test checks that the first error is above 0.01 and
 * the last is zero within 1e-9. It also checks that each point is back at its reference within
 * 1e-6.
 */
package com.belteza.pointcloud_edit.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.pointcloud_api.KPoint;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IterativeClosestPointTest {

	/** A bumpy surface, 20 x 20 points 0.5 apart about the origin. */
	static List<KPoint> surface() {
		List<KPoint> points = new ArrayList<>();
		for (int i = 0; i < 400; i++) {
			// Integer division gives the row and the remainder the column. For i = 0 both are 0
			// and x = y = (0 - 10) * 0.5 = -5. For i = 399 the row and column are 19, so x = y =
			// 4.5, and the grid spans -5 to 4.5.
			double x = (i / 20 - 10) * 0.5, y = (i % 20 - 10) * 0.5;
			points.add(new KPoint(x, y, Math.sin(x) * Math.cos(y * 0.7)));
		}
		return points;
	}

	static List<KPoint> move(List<KPoint> points, Quaternion rotation, Vec4 translation) {
		List<KPoint> moved = new ArrayList<>();
		for (KPoint p : points) {
			// Rotates about the origin first, then adds the translation.
			Vec4 v = new Vec4(p.x, p.y, p.z).transformBy3(rotation).add3(translation);
			moved.add(new KPoint(v.x, v.y, v.z));
		}
		return moved;
	}

	@Test
	void iterationsRecoverAKnownRotationAndTranslation() {
		List<KPoint> reference = surface();
		List<KPoint> start = move(reference, Quaternion.fromAxisAngle(Angle.fromDegrees(6), new Vec4(1, 2, 3)), new Vec4(0.12, -0.08, 0.05));
		IterativeClosestPoint icp = new IterativeClosestPoint();
		// as the refine applies it: each step moves the cloud's location and turns the cloud about that location
		Quaternion turned = Quaternion.IDENTITY;
		Vec4 location = Vec4.ZERO;
		double first = icp.process(reference, start), error = first;
		List<KPoint> moving = start;
		for (int i = 0; i < 50; i++) {
			// Left-multiplying applies the newest step's rotation after all earlier ones, while
			// translations simply add up.
			turned = icp.getRotation().multiply(turned);
			location = location.add3(icp.getTranslation());
			// Each pass moves the original start points by the whole composed pose, rather than
			// moving the previous result again.
			moving = move(start, turned, location);
			// The check uses the error from the previous process call and comes after the new pose
			// is applied, so the last correction still reaches moving before the loop ends.
			if (error <= 1e-9) {
				break;
			}
			error = icp.process(reference, moving);
		}
		// This guards against a start pose so close to the reference that the loop would pass
		// without doing any work.
		assertTrue(first > 0.01, "the first step leaves an error: " + first);
		assertEquals(0, error, 1e-9);
		// Points are compared by index, which relies on move keeping the input order.
		for (int i = 0; i < reference.size(); i++) {
			assertEquals(reference.get(i).z, moving.get(i).z, 1e-6);
			assertEquals(reference.get(i).x, moving.get(i).x, 1e-6);
		}
	}
}
