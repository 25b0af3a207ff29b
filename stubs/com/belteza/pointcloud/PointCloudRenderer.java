// Stand-in for the host's com.belteza.pointcloud.PointCloudRenderer: the point last found under the mouse, and its cloud.
package com.belteza.pointcloud;

import gov.nasa.worldwind.geom.Vec4;

public class PointCloudRenderer {

	public static class PointInCloud {
		public PointCloudObject cloud;
		public Vec4 point;
	}

	private static volatile PointInCloud pointInCloud = new PointInCloud();

	public static PointInCloud getPointInCloud() {
		return pointInCloud;
	}

	public static void setPointInCloud(PointCloudObject cloud, Vec4 point) {
		PointInCloud found = new PointInCloud();
		found.cloud = cloud;
		found.point = point;
		pointInCloud = found;
	}
}
