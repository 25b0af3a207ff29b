// Stand-in for the host's com.belteza.api.gl.GLUtil. The stand-in view creates no GL context, so nothing is drawn.
package com.belteza.api.gl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;

public class GLUtil {

	public static void renderText(GL2 gl, String text, Vec4 screenPoint, Color back, Color font, float maxDistance, boolean centre) {
	}

	public static void renderUserFacingTexture(GL2 gl, Vec4 screenPoint, Texture texture, float scale, float xOffset, float yOffset, boolean centre) {
	}
}
