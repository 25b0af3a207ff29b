// Stand-in for the host's com.belteza.api.ui.helpers.LocationHelper: the mouse position in the view, the world
// position under it (the nearest visible point within a few pixels, else the mouse on the plane z = 0), the colour
// picked there, and gluProject-style projection (window y from the bottom) with the current view.
package com.belteza.api.ui.helpers;

import com.belteza.api.Api;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.PointEngine;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud.PointCloudRenderer;
import com.belteza.pointcloud.PointCloudTool;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Globe;

import java.awt.Point;

public class LocationHelper {

	private static final int DEFAULT_PICK_PIXELS = 5;
	private static volatile Point mousePosition = new Point();
	private static volatile int pickPixels = DEFAULT_PICK_PIXELS;

	private static class Pick {
		PointCloudObject cloud;
		Vec4 world;
		byte[] rgbi;
		double distance;
	}

	public static void setMousePosition(Point point) {
		mousePosition = point;
	}

	public static Point getMousePosition() {
		return mousePosition;
	}

	public static void setSearchMode(int mode, int pixels) {
		pickPixels = pixels;
	}

	public static void resetSearchMode() {
		pickPixels = DEFAULT_PICK_PIXELS;
	}

	private static Pick pick() {
		final double[] mv = RenderSettings.getModelViewMatrix(false);
		final double[] proj = RenderSettings.getProjectionMatrix();
		final int[] vp = RenderSettings.viewport;
		final double mx = mousePosition.x, my = vp[3] - mousePosition.y;
		final Pick best = new Pick();
		best.distance = pickPixels * pickPixels;
		((PointEngine) XStreamEngineBridge.INSTANCE).forEachVisiblePoint((cloud, world, rgbi, selected) -> {
			Vec4 s = project(world, mv, proj, vp);
			double d = (s.x - mx) * (s.x - mx) + (s.y - my) * (s.y - my);
			if (d <= best.distance) {
				best.distance = d;
				best.cloud = cloud;
				best.world = world;
				best.rgbi = rgbi.clone();
			}
		});
		return best;
	}

	public static Vec4 getCursorPositionAsVector() {
		Pick pick = pick();
		PointCloudRenderer.setPointInCloud(pick.cloud, pick.world);
		if (pick.world != null) {
			return pick.world;
		}
		double wx = mousePosition.x, wy = RenderSettings.viewport[3] - mousePosition.y;
		Vec4 a = unProject(new Vec4(wx, wy, 0));
		Vec4 b = unProject(new Vec4(wx, wy, 1));
		double t = Math.abs(b.z - a.z) < 1e-12 ? 0 : -a.z / (b.z - a.z);
		return new Vec4(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, 0);
	}

	/** The colour of the point under the mouse, or its intensity as grey when the colour tool shows intensity. */
	public static byte[] getPickedColour() {
		Pick pick = pick();
		if (pick.world == null) {
			return null;
		}
		if (PointCloudTool.PointColour.getDisplayState() == 2) {
			return new byte[] { pick.rgbi[3], pick.rgbi[3], pick.rgbi[3] };
		}
		return new byte[] { pick.rgbi[0], pick.rgbi[1], pick.rgbi[2] };
	}

	public static Vec4 project(Vec4 world) {
		return project(world, RenderSettings.getModelViewMatrix(false), RenderSettings.getProjectionMatrix(), RenderSettings.viewport);
	}

	public static Vec4 project(Vec4 world, double[] modelView, double[] projection, int[] viewport) {
		Vec4 eye = new Vec4(world.x, world.y, world.z, 1).transformBy4(Matrix.fromArray(modelView, 0, false));
		Vec4 clip = eye.transformBy4(Matrix.fromArray(projection, 0, false));
		double w = clip.w == 0 ? 1 : clip.w;
		return new Vec4(viewport[0] + viewport[2] * (clip.x / w + 1) / 2, viewport[1] + viewport[3] * (clip.y / w + 1) / 2,
				(clip.z / w + 1) / 2);
	}

	public static Vec4 unProject(Vec4 window) {
		int[] vp = RenderSettings.viewport;
		Matrix inverse = Matrix.fromArray(RenderSettings.getProjectionMatrix(), 0, false)
				.multiply(Matrix.fromArray(RenderSettings.getModelViewMatrix(false), 0, false)).getInverse();
		Vec4 ndc = new Vec4((window.x - vp[0]) / vp[2] * 2 - 1, (window.y - vp[1]) / vp[3] * 2 - 1, window.z * 2 - 1, 1);
		Vec4 world = ndc.transformBy4(inverse);
		return new Vec4(world.x / world.w, world.y / world.w, world.z / world.w);
	}

	/** True when the point lies on the globe's surface (within 100 km of the ellipsoid). */
	public static boolean isOnGlobe(Vec4 point) {
		Globe globe = Api.getWorldWindow().getModel().getGlobe();
		return point.getLength3() > globe.getPolarRadius() - 100000;
	}
}
