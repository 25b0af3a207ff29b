// Stand-in for the host's com.belteza.api.rendering.clipbox.Plane: a face of a clip box in box-local coordinates.
package com.belteza.api.rendering.clipbox;

import gov.nasa.worldwind.geom.Vec4;

public class Plane {

	private final Vec4 position;
	private final Vec4 normal;

	public Plane(Vec4 position, Vec4 normal) {
		this.position = position;
		this.normal = normal;
	}

	public Vec4 getPosition() {
		return position;
	}

	public Vec4 getNormal() {
		return normal;
	}
}
