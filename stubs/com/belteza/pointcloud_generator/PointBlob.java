// Stand-in for the host's com.belteza.pointcloud_generator.PointBlob: a list of points as a point source.
package com.belteza.pointcloud_generator;

import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;

import java.util.List;

public class PointBlob implements FileInterface {

	private final List<KPoint> points;
	private int next = 0;

	public PointBlob(List<KPoint> points, boolean gaussian) {
		this.points = points;
	}

	@Override
	public boolean hasMorePoints() {
		return next < points.size();
	}

	@Override
	public KPointBundle getNextPoint() {
		return new KPointBundle(points.get(next++));
	}
}
