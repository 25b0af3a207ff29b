// Stand-in for the host's com.belteza.api.coordinates.SystemCoordinates: the display system is local Cartesian (ECEF),
// so values pass through unchanged.
package com.belteza.api.coordinates;

import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class SystemCoordinates {

	private static final PropertyChangeSupport pcs = new PropertyChangeSupport(SystemCoordinates.class);

	public static void addCoordinateListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public static boolean isECEF() {
		return true;
	}

	public static double[] convertValues(Vec4 point) {
		return new double[] { point.x, point.y, point.z };
	}

	public static Vec4 convertValuesToWGS84(Vec4 values) {
		return new Vec4(values.x, values.y, values.z);
	}
}
