// Stand-in for the host's com.belteza.api.BeltezaUtils: the least-squares plane through a set of points.
package com.belteza.api;

import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Vec4;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealVector;

public class BeltezaUtils {

	public static Plane computePlane(List<Vec4> points) {
		Vec4 centre = Vec4.ZERO;
		for (Vec4 p : points) {
			centre = centre.add3(p);
		}
		centre = centre.divide3(points.size());
		double[][] covariance = new double[3][3];
		for (Vec4 p : points) {
			double[] d = { p.x - centre.x, p.y - centre.y, p.z - centre.z };
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					covariance[i][j] += d[i] * d[j];
				}
			}
		}
		// the normal is the direction of least spread
		EigenDecomposition eigen = new EigenDecomposition(new Array2DRowRealMatrix(covariance));
		int least = 0;
		for (int i = 1; i < 3; i++) {
			if (eigen.getRealEigenvalue(i) < eigen.getRealEigenvalue(least)) {
				least = i;
			}
		}
		RealVector n = eigen.getEigenvector(least).unitVector();
		// the normal points up (+z), so distances above the plane are positive
		double sign = n.getEntry(2) < 0 ? -1 : 1;
		Vec4 normal = new Vec4(sign * n.getEntry(0), sign * n.getEntry(1), sign * n.getEntry(2));
		return new Plane(normal.x, normal.y, normal.z, -normal.dot3(centre));
	}
}
