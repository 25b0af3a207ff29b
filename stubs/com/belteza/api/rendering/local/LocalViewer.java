// Stand-in for the host's 3D view (com.belteza.api.rendering.local.LocalViewer). It does not render with GL: it paints
// the visible points top-down with their colours (selected ones marked), from an orthographic camera looking down -z,
// fitted to the loaded points and the panel, and it tracks the mouse for LocationHelper.
package com.belteza.api.rendering.local;

import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.PointEngine;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class LocalViewer extends JPanel {

	public LocalViewer() {
		setBackground(Color.BLACK);
		setFocusable(true);
		// registered first, so the mouse position is known before any tool's listener runs
		MouseAdapter tracker = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				LocationHelper.setMousePosition(e.getPoint());
				requestFocusInWindow();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				LocationHelper.setMousePosition(e.getPoint());
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				LocationHelper.setMousePosition(e.getPoint());
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				LocationHelper.setMousePosition(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				LocationHelper.setMousePosition(e.getPoint());
			}
		};
		addMouseListener(tracker);
		addMouseMotionListener(tracker);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				setupFrame(-1, -1);
			}
		});
	}

	/** Fits the camera to the visible points and a frame of the given size (-1: the panel's size), then repaints. */
	public void setupFrame(int width, int height) {
		int w = Math.max(width < 0 ? getWidth() : width, 1);
		int h = Math.max(height < 0 ? getHeight() : height, 1);
		final double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		final double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		((PointEngine) XStreamEngineBridge.INSTANCE).forEachVisiblePoint((cloud, world, rgbi, selected) -> {
			min[0] = Math.min(min[0], world.x);
			min[1] = Math.min(min[1], world.y);
			min[2] = Math.min(min[2], world.z);
			max[0] = Math.max(max[0], world.x);
			max[1] = Math.max(max[1], world.y);
			max[2] = Math.max(max[2], world.z);
		});
		if (min[0] > max[0]) {
			min[0] = min[1] = min[2] = -1;
			max[0] = max[1] = max[2] = 1;
		}
		double scale = 0.9 * Math.min(w / Math.max(max[0] - min[0], 1e-6), h / Math.max(max[1] - min[1], 1e-6));
		Camera camera = new Camera();
		camera.center = new Vec4((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
		camera.eye = new Vec4(camera.center.x, camera.center.y, max[2] + 10);
		double near = 1, far = max[2] - min[2] + 20;
		double halfW = w / scale / 2, halfH = h / scale / 2;
		double[] modelView = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -camera.eye.x, -camera.eye.y, -camera.eye.z, 1 };
		double[] projection = { 1 / halfW, 0, 0, 0, 0, 1 / halfH, 0, 0, 0, 0, -2 / (far - near), 0, 0, 0, -(far + near) / (far - near), 1 };
		RenderSettings.setView(modelView, projection, new int[] { 0, 0, w, h }, camera);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		final Graphics graphics = g;
		final boolean intensity = PointCloudTool.PointColour.getDisplayState() == 2;
		final double[] modelView = RenderSettings.getModelViewMatrix(false), projection = RenderSettings.getProjectionMatrix();
		final int[] viewport = RenderSettings.viewport;
		PointEngine engine = (PointEngine) XStreamEngineBridge.INSTANCE;
		engine.forEachVisiblePoint((cloud, world, rgbi, selected) -> {
			Vec4 s = LocationHelper.project(world, modelView, projection, viewport);
			int x = (int) s.x, y = viewport[3] - (int) s.y;
			if (intensity) {
				graphics.setColor(new Color(rgbi[3] & 0xff, rgbi[3] & 0xff, rgbi[3] & 0xff));
			} else {
				graphics.setColor(new Color(rgbi[0] & 0xff, rgbi[1] & 0xff, rgbi[2] & 0xff));
			}
			graphics.fillRect(x - 1, y - 1, 3, 3);
			if (selected) {
				graphics.setColor(Color.YELLOW);
				graphics.drawRect(x - 2, y - 2, 4, 4);
			}
		});
		if (engine.getVectorRenderLevel() >= 0) {
			g.setColor(Color.WHITE);
			g.drawString("Vector render, filter " + engine.getVectorRenderLevel(), 5, 15);
		}
	}
}
