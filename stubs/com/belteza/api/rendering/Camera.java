// Stand-in for the host's camera (RenderSettings.camera): where the view looks from and at, and which way is up.
package com.belteza.api.rendering;

import gov.nasa.worldwind.geom.Vec4;

public class Camera {

	public Vec4 center = Vec4.ZERO;
	public Vec4 eye = Vec4.UNIT_Z;
	// the world's up, about which the view turns: +z in the local Cartesian display coordinates
	Vec4 up = Vec4.UNIT_Z;

	public Vec4 getRotateUpVector() {
		return up;
	}
}
