// Stand-in for the host's com.belteza.pointcloud_api.KPointBundle: one point read from a point source.
package com.belteza.pointcloud_api;

public class KPointBundle {

	public KPoint point;

	public KPointBundle(KPoint point) {
		this.point = point;
	}
}
