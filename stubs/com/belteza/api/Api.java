// Stand-in for the host program's com.belteza.api.Api (the real one ships with the point cloud viewer).
package com.belteza.api;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.globes.EllipsoidalGlobe;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.terrain.ZeroElevationModel;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Api {

	public static final String ARENA_PROCESSING_FOLDER = System.getProperty("java.io.tmpdir");
	private static final List<PropertyChangeListener> startupListeners = new ArrayList<>();
	private static WorldWindow worldWindow;

	public static boolean isStandAlone() {
		return false;
	}

	public static Dictionary<String, Object> addToolbarComponent(String toolbar, boolean exclusive) {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("toolbar", toolbar);
		properties.put("exclusive", exclusive);
		return properties;
	}

	public static synchronized void addStartupListener(PropertyChangeListener listener) {
		startupListeners.add(listener);
	}

	public static synchronized void removeStartupListener(PropertyChangeListener listener) {
		startupListeners.remove(listener);
	}

	/** Called by the host once every plug-in has started. */
	public static void fireStartupListeners() {
		List<PropertyChangeListener> listeners;
		synchronized (Api.class) {
			listeners = new ArrayList<>(startupListeners);
		}
		for (PropertyChangeListener listener : listeners) {
			listener.propertyChange(new PropertyChangeEvent(Api.class, "startup", false, true));
		}
	}

	public static Icon resizeIcon(ImageIcon icon) {
		return resizeIcon(icon, 16);
	}

	public static Icon resizeIcon(ImageIcon icon, int size) {
		return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A window onto a WGS84 ellipsoid with zero elevations; only its model is used. */
	public static synchronized WorldWindow getWorldWindow() {
		if (worldWindow == null) {
			final Model model = new BasicModel(new EllipsoidalGlobe(Earth.WGS84_EQUATORIAL_RADIUS, Earth.WGS84_POLAR_RADIUS,
					Earth.WGS84_ES, new ZeroElevationModel()), new LayerList());
			// Every WorldWindow method other than getModel throws UnsupportedOperationException in
			// this stub, whereas WorldWind's own windows, such as WorldWindowGLCanvas, implement
			// them.
			worldWindow = (WorldWindow) Proxy.newProxyInstance(WorldWindow.class.getClassLoader(), new Class<?>[] { WorldWindow.class },
					(proxy, method, args) -> {
						if (method.getName().equals("getModel")) {
							return model;
						}
						throw new UnsupportedOperationException(method.getName());
					});
		}
		return worldWindow;
	}
}
