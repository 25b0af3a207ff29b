package com.belteza.pointcloud_edit.registration;

import com.belteza.pointcloud_api.KPoint;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * One step of iterative closest point registration: each moving point is paired with its nearest reference point, and
 * the least-squares rotation (about the origin of the point coordinates) and translation that bring the moving points
 * onto their pairs are found.
 */
class IterativeClosestPoint {

	private List<KPoint> indexedReference;
	private Node tree;
	private Quaternion rotation = Quaternion.IDENTITY;
	private Vec4 translation = Vec4.ZERO;
	private Vec4 answered = Vec4.ZERO;
	private KPoint nearest;
	private double nearestDistance;

	private static final class Node {
		final KPoint point;
		final int axis;
		Node left, right;

		Node(KPoint point, int axis) {
			this.point = point;
			this.axis = axis;
		}
	}

	/**
	 * @return the mean distance, in metres, between the moving points moved by the found transform and their pairs.
	 */
	double process(List<KPoint> reference, List<KPoint> moving) {
		if (reference != indexedReference) {
			tree = build(reference.toArray(new KPoint[0]), 0, reference.size(), 0);
			indexedReference = reference;
		}
		int n = moving.size();
		KPoint[] pairs = new KPoint[n];
		double[] movingCentre = new double[3], referenceCentre = new double[3];
		for (int i = 0; i < n; i++) {
			KPoint m = moving.get(i);
			nearest = null;
			nearestDistance = Double.MAX_VALUE;
			nearest(tree, m);
			pairs[i] = nearest;
			for (int a = 0; a < 3; a++) {
				movingCentre[a] += coordinate(m, a) / n;
				referenceCentre[a] += coordinate(nearest, a) / n;
			}
		}
		double[][] covariance = new double[3][3];
		for (int i = 0; i < n; i++) {
			for (int a = 0; a < 3; a++) {
				for (int b = 0; b < 3; b++) {
					covariance[a][b] += (coordinate(moving.get(i), a) - movingCentre[a]) * (coordinate(pairs[i], b) - referenceCentre[b]);
				}
			}
		}
		SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(covariance));
		RealMatrix v = svd.getV();
		RealMatrix r = v.multiply(svd.getUT());
		if (new LUDecomposition(r).getDeterminant() < 0) {
			v.setColumn(2, v.getColumnVector(2).mapMultiply(-1).toArray());
			r = v.multiply(svd.getUT());
		}
		double[] t = new double[3];
		for (int a = 0; a < 3; a++) {
			t[a] = referenceCentre[a] - (r.getEntry(a, 0) * movingCentre[0] + r.getEntry(a, 1) * movingCentre[1] + r.getEntry(a, 2) * movingCentre[2]);
		}
		rotation = toQuaternion(r.getData());
		translation = new Vec4(t[0], t[1], t[2]);
		double error = 0;
		for (int i = 0; i < n; i++) {
			Vec4 moved = new Vec4(moving.get(i).x, moving.get(i).y, moving.get(i).z).transformBy3(rotation).add3(translation);
			error += moved.distanceTo3(new Vec4(pairs[i].x, pairs[i].y, pairs[i].z)) / n;
		}
		// the caller moves the cloud's location by the translation and turns the cloud about that location,
		// which the translations answered before have moved away from the origin of the point coordinates
		translation = translation.add3(answered.transformBy3(rotation)).subtract3(answered);
		answered = answered.add3(translation);
		return error;
	}

	/**
	 * @return the rotation R found by the last process call: p.transformBy3(R) turns p.
	 */
	Quaternion getRotation() {
		return rotation;
	}

	/**
	 * @return the translation to add to the location of a cloud that is turned by R about its location, which has
	 *         moved by the sum of the translations answered before.
	 */
	Vec4 getTranslation() {
		return translation;
	}

	private static double coordinate(KPoint p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	private static Node build(KPoint[] points, int from, int to, int depth) {
		if (from >= to) {
			return null;
		}
		final int axis = depth % 3;
		Arrays.sort(points, from, to, Comparator.comparingDouble(p -> coordinate(p, axis)));
		int middle = (from + to) >>> 1;
		Node node = new Node(points[middle], axis);
		node.left = build(points, from, middle, depth + 1);
		node.right = build(points, middle + 1, to, depth + 1);
		return node;
	}

	private void nearest(Node node, KPoint target) {
		if (node == null) {
			return;
		}
		double dx = node.point.x - target.x, dy = node.point.y - target.y, dz = node.point.z - target.z;
		double distance = dx * dx + dy * dy + dz * dz;
		if (distance < nearestDistance) {
			nearestDistance = distance;
			nearest = node.point;
		}
		double difference = coordinate(target, node.axis) - coordinate(node.point, node.axis);
		nearest(difference < 0 ? node.left : node.right, target);
		if (difference * difference < nearestDistance) {
			nearest(difference < 0 ? node.right : node.left, target);
		}
	}

	/** The unit quaternion of a rotation matrix. */
	private static Quaternion toQuaternion(double[][] m) {
		double trace = m[0][0] + m[1][1] + m[2][2];
		if (trace > 0) {
			double s = 2 * Math.sqrt(trace + 1);
			return new Quaternion((m[2][1] - m[1][2]) / s, (m[0][2] - m[2][0]) / s, (m[1][0] - m[0][1]) / s, s / 4);
		} else if (m[0][0] > m[1][1] && m[0][0] > m[2][2]) {
			double s = 2 * Math.sqrt(1 + m[0][0] - m[1][1] - m[2][2]);
			return new Quaternion(s / 4, (m[0][1] + m[1][0]) / s, (m[0][2] + m[2][0]) / s, (m[2][1] - m[1][2]) / s);
		} else if (m[1][1] > m[2][2]) {
			double s = 2 * Math.sqrt(1 + m[1][1] - m[0][0] - m[2][2]);
			return new Quaternion((m[0][1] + m[1][0]) / s, s / 4, (m[1][2] + m[2][1]) / s, (m[0][2] - m[2][0]) / s);
		}
		double s = 2 * Math.sqrt(1 + m[2][2] - m[0][0] - m[1][1]);
		return new Quaternion((m[0][2] + m[2][0]) / s, (m[1][2] + m[2][1]) / s, s / 4, (m[1][0] - m[0][1]) / s);
	}
}
