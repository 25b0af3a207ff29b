// Stand-in for the host's com.belteza.api.rendering.PlaneShader: the settings of the shader that colours points by
// their distance from a plane. updateAnimatorFrame tells listeners that the settings changed ("ANIMATOR_CHANGE").
package com.belteza.api.rendering;

import com.belteza.api.ui.helpers.LayoutHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class PlaneShader {

	public static boolean enabled = false;
	public static float blend = 50;
	public static double distance = 10;
	public static double offset = 0;
	public static int hue = 0;
	public static int repeat = 0;
	public static double[] planeNormal = { 0, 0, 1 };
	public static double[] pointOnPlane = { 0, 0, 0 };
	public static float[] colour1 = { 0, 0, 1 };
	public static float[] colour2 = { 0, 1, 0 };
	public static float[] colour3 = { 1, 0, 0 };
	private static final PropertyChangeSupport pcs = new PropertyChangeSupport(PlaneShader.class);

	public static void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public static void updateAnimatorFrame() {
		pcs.firePropertyChange("ANIMATOR_CHANGE", null, PlaneShader.class);
		LayoutHelper.forceRedraw();
	}
}
