// Stand-in for the host's com.belteza.api.rendering.BeltezaRenderLayer. The stand-in view has no GL context, so layers
// are only kept in RenderSettings' list.
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

public abstract class BeltezaRenderLayer {

	private final int order;

	protected BeltezaRenderLayer(int order, boolean enabled, boolean picking) {
		this.order = order;
	}

	public abstract void render(GL2 gl, Vec4 eyePoint, boolean picking);
}
