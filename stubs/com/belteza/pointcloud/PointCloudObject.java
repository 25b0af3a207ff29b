// Stand-in for the host's com.belteza.pointcloud.PointCloudObject: a point cloud placed in the world. load() reads a
// text point file (one point a line: x y z [r g b [intensity]], lines starting with # skipped) into the point engine,
// in coordinates local to the cloud's centre.
package com.belteza.pointcloud;

import com.belteza.api.data.DataObject;
import com.belteza.api.xstreamengine.PointEngine;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class PointCloudObject extends DataObject {

	private static final AtomicLong nextUID = new AtomicLong(1);
	private final long uid = nextUID.getAndIncrement();
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private volatile boolean enabled = true;
	private volatile boolean masked = false;

	public PointCloudObject(String name) {
		super(name);
	}

	public static PointCloudObject load(File file) throws IOException {
		List<double[]> rows = new ArrayList<>();
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (String line : Files.readAllLines(file.toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("[\\s,]+");
			double[] row = { 0, 0, 0, 255, 255, 255, 127 };
			for (int i = 0; i < Math.min(fields.length, row.length); i++) {
				row[i] = Double.parseDouble(fields[i]);
			}
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], row[i]);
				max[i] = Math.max(max[i], row[i]);
			}
			rows.add(row);
		}
		PointCloudObject cloud = new PointCloudObject(file.getName());
		Vec4 centre = rows.isEmpty() ? Vec4.ZERO : new Vec4((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
		cloud.setLocationAsVec4(centre);
		double[] xyz = new double[rows.size() * 3];
		byte[] rgb = new byte[rows.size() * 3];
		byte[] intensity = new byte[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			double[] row = rows.get(i);
			xyz[i * 3] = row[0] - centre.x;
			xyz[i * 3 + 1] = row[1] - centre.y;
			xyz[i * 3 + 2] = row[2] - centre.z;
			for (int c = 0; c < 3; c++) {
				rgb[i * 3 + c] = (byte) (int) row[3 + c];
			}
			intensity[i] = (byte) (int) row[6];
		}
		((PointEngine) XStreamEngineBridge.INSTANCE).addCloud(cloud, xyz, rgb, intensity);
		return cloud;
	}

	public long getUID() {
		return uid;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		boolean old = this.enabled;
		this.enabled = enabled;
		pcs.firePropertyChange("enabled", old, enabled);
	}

	public boolean isMasked() {
		return masked;
	}

	public void setMasked(boolean masked) {
		this.masked = masked;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
}
