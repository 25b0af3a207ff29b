// Stand-in for the host's com.belteza.api.SystemSettings. isProfessional() is the edition (licence) check: always false.
// Units are metric unless the system property belteza.units is "imperial".
package com.belteza.api;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.concurrent.ConcurrentHashMap;

public class SystemSettings {

	private static final double FEET_PER_METRE = 1 / 0.3048;
	private static final ConcurrentHashMap<String, String> attributes = new ConcurrentHashMap<>();

	public static boolean isProfessional() {
		return false;
	}

	public static boolean isMetric() {
		return !"imperial".equals(System.getProperty("belteza.units"));
	}

	/** Metres to display units (toDisplay) or back. */
	public static double convertMeasurement(double value, boolean toDisplay) {
		if (isMetric()) {
			return value;
		}
		return toDisplay ? value * FEET_PER_METRE : value / FEET_PER_METRE;
	}

	public static double getElevation(Vec4 point) {
		return Api.getWorldWindow().getModel().getGlobe().computePositionFromPoint(point).getElevation();
	}

	/** The globe has no geoid model, so height above the ellipsoid is height above mean sea level. */
	public static double getElevationAsMSL(Position position, double elevation) {
		return elevation;
	}

	public static String getAttribute(Class<?> owner, String key) {
		return attributes.get(owner.getName() + "." + key);
	}

	public static void setAttribute(Class<?> owner, String key, String value) {
		attributes.put(owner.getName() + "." + key, value);
	}

	public static Color getBackColor() {
		return Color.BLACK;
	}

	public static Color getFontColour() {
		return Color.WHITE;
	}
}
