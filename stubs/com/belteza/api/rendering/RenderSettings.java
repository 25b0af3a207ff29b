// Stand-in for the host's com.belteza.api.rendering.RenderSettings: the current view (camera, matrices, viewport),
// the clip boxes, the render layers, and the view component that the input listeners are attached to.
// The view is orthographic unless the system property belteza.perspective is "true".
package com.belteza.api.rendering;

import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.rendering.local.LocalViewer;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RenderSettings {

	public static Camera camera = new Camera();
	public static int[] viewport = { 0, 0, 1, 1 };
	public static boolean vectorEnabled = false;
	private static double[] modelView = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private static double[] projection = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private static final List<ClipBox> clipBoxes = new CopyOnWriteArrayList<>();
	private static final List<BeltezaRenderLayer> renderLayers = new CopyOnWriteArrayList<>();
	private static final LocalViewer viewer = new LocalViewer();

	/** Sets the view: column-major OpenGL matrices, the viewport, and the camera that they describe. */
	public static synchronized void setView(double[] newModelView, double[] newProjection, int[] newViewport, Camera newCamera) {
		modelView = newModelView;
		projection = newProjection;
		viewport = newViewport;
		camera = newCamera;
	}

	public static synchronized double[] getModelViewMatrix(boolean relativeToEye) {
		return modelView.clone();
	}

	public static synchronized double[] getProjectionMatrix() {
		return projection.clone();
	}

	public static boolean isOrtho() {
		return !Boolean.getBoolean("belteza.perspective");
	}

	public static List<ClipBox> getClipBoxes() {
		return clipBoxes;
	}

	public static Component getRenderingComponent() {
		return viewer;
	}

	public static void addRenderLayer(BeltezaRenderLayer layer) {
		renderLayers.add(layer);
	}

	public static void removeRenderLayer(BeltezaRenderLayer layer) {
		renderLayers.remove(layer);
	}

	public static void addMouseListener(MouseListener listener) {
		viewer.addMouseListener(listener);
	}

	public static void removeMouseListener(MouseListener listener) {
		viewer.removeMouseListener(listener);
	}

	public static void addMouseMotionListener(MouseMotionListener listener) {
		viewer.addMouseMotionListener(listener);
	}

	public static void removeMouseMotionListener(MouseMotionListener listener) {
		viewer.removeMouseMotionListener(listener);
	}

	public static void addMouseWheelListener(MouseWheelListener listener) {
		viewer.addMouseWheelListener(listener);
	}

	public static void removeMouseWheelListener(MouseWheelListener listener) {
		viewer.removeMouseWheelListener(listener);
	}

	public static void addKeyListener(KeyListener listener) {
		viewer.addKeyListener(listener);
	}
}
