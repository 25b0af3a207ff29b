// Stand-in for the host's com.belteza.api.rendering.clipbox.ClipBox: a box (centre, rotation, half sizes) that limits
// the next point engine selection to the points inside it.
package com.belteza.api.rendering.clipbox;

import com.belteza.api.xstreamengine.PointEngine;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.util.Arrays;
import java.util.List;

public class ClipBox {

	private final Vec4 position;
	private final Quaternion rotation;
	private final Vec4 halfSize;
	private final boolean enabled;

	public ClipBox(Vec4 position, Quaternion rotation, Vec4 halfSize, boolean enabled) {
		this.position = position;
		this.rotation = rotation;
		this.halfSize = halfSize;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Vec4 getPosition() {
		return position;
	}

	public Quaternion getRotation() {
		return rotation;
	}

	public void activateXStreamEngine() {
		((PointEngine) XStreamEngineBridge.INSTANCE).activateClipBox(this);
	}

	public boolean contains(Vec4 world) {
		Vec4 local = world.subtract3(position).transformBy3(rotation.getInverse());
		return Math.abs(local.x) <= halfSize.x && Math.abs(local.y) <= halfSize.y && Math.abs(local.z) <= halfSize.z;
	}

	/** The six faces in box-local coordinates with outward normals: top, bottom, left, right, front, back. */
	public List<Plane> getPlanes() {
		return Arrays.asList(new Plane(new Vec4(0, 0, halfSize.z), Vec4.UNIT_Z), new Plane(new Vec4(0, 0, -halfSize.z), Vec4.UNIT_NEGATIVE_Z),
				new Plane(new Vec4(-halfSize.x, 0, 0), Vec4.UNIT_NEGATIVE_X), new Plane(new Vec4(halfSize.x, 0, 0), Vec4.UNIT_X),
				new Plane(new Vec4(0, -halfSize.y, 0), Vec4.UNIT_NEGATIVE_Y), new Plane(new Vec4(0, halfSize.y, 0), Vec4.UNIT_Y));
	}
}
