/*
 * Holds the fence vertices both as world positions and as their screen projections, and runs a
 * selection job over them. processPoints starts a worker thread and clears an atomic flag that
 * callers poll through processingComplete. Non-patch jobs pass the screen polygon to the engine's
 * selectPointsByScreen, while patch jobs go to patchPoints. containsPoint tests a single point
 * with an even-odd polygon test, and generatePatchDetails derives a centre, radius and normal from
 * the world vertices.
 */
package com.belteza.pointcloud_edit.edit.editors.fence;

import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_edit.edit.editors.PatchJobDetails;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;
import com.belteza.pointcloud_edit.edit.editors.SelectionType;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.WWMath;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleContext;

public class FenceSelection extends SelectionType {

	/**
	 * Copy-on-write lists let the render and worker threads iterate while the mouse handler
	 * appends. addPoint keeps the two lists index-aligned.
	 */
	private final List<Vec4> worldPoints = new CopyOnWriteArrayList<Vec4>();
	private final List<Vec4> screenPoints = new CopyOnWriteArrayList<Vec4>();
	private final AtomicBoolean processingComplete = new AtomicBoolean(true);

	public FenceSelection(BundleContext context) {
		super();
		this.context = context;
	}

	public void addPoint(Vec4 location) {
		worldPoints.add(location);
		// Uses the modelview, projection and viewport held at the moment of the click.
		screenPoints.add(LocationHelper.project(location, modelview, projection, viewport));
	}

	public List<Vec4> getWorldLocations() {
		return worldPoints;
	}

	public void updateWorldLocations(List<Vec4> positions) {
		worldPoints.clear();
		screenPoints.clear();
		for (final Vec4 p : positions) {
			addPoint(p);
		}
	}

	public List<Vec4> getScreenLocations() {
		return screenPoints;
	}

	@Override
	public boolean processingComplete() {
		return processingComplete.get();
	}

	@Override
	public void processPoints(final SelectionJob job) {
		// A call made while a run is busy does nothing, and no error is reported.
		if (processingComplete.get()) {
			// mark as busy until the worker thread has finished
			processingComplete.set(false);

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (job.type == SelectionJob.PATCH) {
							patchPoints(job);
						} else {
							if(job.type == SelectionJob.PAINT) {
								XStreamEngineBridge.INSTANCE.activateColourProcess(new byte[] {
										(byte) job.colour[0], (byte) job.colour[1], (byte) job.colour[2]}, job.paintIntensity, job.colour[3]);
							} else if(job.type == SelectionJob.BRIGHTNESS) {
								XStreamEngineBridge.INSTANCE.activateLuminanceProcess(job.brightness, true);
							} else if(job.type == SelectionJob.CONTRAST) {
								XStreamEngineBridge.INSTANCE.activateLuminanceProcess(job.contrast, false);
							}

							// Flat x,y pairs, so n vertices fill 2n ints.
							final int[] values = new int[screenPoints.size() * 2];
							int pos = 0;
							for (final Vec4 p : screenPoints) {
								values[(pos * 2) + 0] = (int) p.x;
								// Flips y against the viewport height. With a height of 600, y =
								// 100 is sent as 500.
								values[(pos * 2) + 1] = viewport[3] - ((int) p.y);
								++pos;
							}
							
							XStreamEngineBridge.INSTANCE.selectPointsByScreen(
									modelview, 
									projection, 
									viewport, 
									values, 
									pos, job.type == SelectionJob.UNSELECT, job.invert);
							

						}
					} finally {
						// Resetting in finally means pollers stop waiting even if an engine call
						// throws.
						processingComplete.set(true);
					}
				}
			}).start();
		}
	}

	@Override
	protected boolean containsPoint(KPoint point) {
		Vec4 result = LocationHelper.project(new Vec4(point.x, point.y, point.z), modelview, projection, viewport);
		// Points whose projected depth falls outside (0, 1] are rejected before the polygon test.
		if ((result.z <= 0) || (result.z > 1)) {
			return false;
		}

		return pnpoly(result.x, result.y);
	}

	/**
	 * Even-odd ray cast: each edge that crosses the horizontal line at testy to the left of testx
	 * flips the result. For the square (0,0),(10,0),(10,10),(0,10) and the test point (5,5), only
	 * the edge at x = 0 qualifies, so the point is inside. The y-straddle check runs first, so the
	 * division never sees equal y values.
	 */
	private boolean pnpoly(double testx, double testy) {
		boolean result = false;
		final int count = screenPoints.size();
		int j = count - 1;
		for (int i = 0; i < count; i++) {
			final Vec4 pi = screenPoints.get(i);
			final Vec4 pj = screenPoints.get(j);
			if (((pi.y < testy && pj.y >= testy) || (pj.y < testy && pi.y >= testy))
					&& pi.x + (testy - pi.y) / (pj.y - pi.y) * (pj.x - pi.x) < testx) {
				result = !result;
			}
			j = i;
		}
		return result;
	}

	@Override
	protected PatchJobDetails generatePatchDetails() {
		PatchJobDetails pjd = new PatchJobDetails();
		// The centre is the mean of the world vertices.
		pjd.center = Vec4.ZERO;
		for (Vec4 v : worldPoints) {
			pjd.center = pjd.center.add3(v);
		}
		pjd.center = pjd.center.divide3(worldPoints.size());

		Vec4[] testPoints = new Vec4[worldPoints.size()];
		for (int i = 0; i < testPoints.length; i++) {
			testPoints[i] = worldPoints.get(i);
		}

		// Squared distances are compared and a single square root is taken at the end. For
		// vertices (0,0,0) and (2,0,0), the centre is (1,0,0), the largest squared distance is 1,
		// and the radius is 1.
		pjd.radius = 0f;
		float distance = 0;
		for (Vec4 point : testPoints) {
			distance = (float) point.distanceToSquared3(pjd.center);
			if (distance > pjd.radius) {
				pjd.radius = distance;
			}
		}
		pjd.radius = (float) Math.sqrt(pjd.radius);
		pjd.normal = WWMath.computeArrayNormal(testPoints);
		return pjd;
	}

	@Override
	protected void resetSelection() {
		// Clears the base-class state first, then both vertex lists.
		super.resetSelection();

		worldPoints.clear();
		screenPoints.clear();
	}
}
