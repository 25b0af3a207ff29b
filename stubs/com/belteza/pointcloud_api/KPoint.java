// Stand-in for the host's com.belteza.pointcloud_api.KPoint: a point with colour and intensity.
package com.belteza.pointcloud_api;

public class KPoint {

	public double x, y, z;
	public byte r, g, b;
	public int intensity;

	public KPoint() {
	}

	public KPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
