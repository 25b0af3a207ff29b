// Stand-in for the host's com.belteza.pointcloud_generator.SelectedPointsHandler: the point engine's selected points
// (world coordinates, colour, intensity) as a point source.
package com.belteza.pointcloud_generator;

import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;

public class SelectedPointsHandler implements FileInterface {

	private final double[] positions;
	private final byte[] colours;
	private final int count;
	private int next = 0;

	public SelectedPointsHandler(boolean gaussian) {
		int selected = (int) XStreamEngineBridge.INSTANCE.getSelectedPointsCount();
		positions = new double[selected * 3];
		colours = new byte[selected * 5];
		count = XStreamEngineBridge.INSTANCE.getSelectedPoints(positions, colours, new float[0], 0, selected);
	}

	@Override
	public boolean hasMorePoints() {
		return next < count;
	}

	@Override
	public KPointBundle getNextPoint() {
		KPoint p = new KPoint(positions[next * 3], positions[next * 3 + 1], positions[next * 3 + 2]);
		p.r = colours[next * 5];
		p.g = colours[next * 5 + 1];
		p.b = colours[next * 5 + 2];
		p.intensity = colours[next * 5 + 3] & 0xff;
		next++;
		return new KPointBundle(p);
	}
}
