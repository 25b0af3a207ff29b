// Stand-in for the host's native point engine (XStreamEngineBridge.INSTANCE). It keeps the points of every loaded
// cloud in cloud-local coordinates, placed in the world as location + local.transformBy3(rotation) of their
// PointCloudObject at the time of each call, with colour, intensity, LAS class and selected/hidden/deleted flags.
// Match, colour, luminance and clip box settings shape the next select call only.
package com.belteza.api.xstreamengine;

import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.pointcloud.PointCloudObject;
import com.sun.jna.WString;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.List;

public class PointEngine implements XStreamEngineIf {

	public interface PointVisitor {
		void visit(PointCloudObject cloud, Vec4 world, byte[] rgbi, boolean selected);
	}

	private interface Shape {
		boolean contains(Vec4 world);
	}

	private static final class Store {
		final PointCloudObject cloud;
		final double[] xyz;
		final byte[] rgb, intensity, lasClass;
		final boolean[] selected, hidden, deleted;

		Store(PointCloudObject cloud, double[] xyz, byte[] rgb, byte[] intensity) {
			this.cloud = cloud;
			this.xyz = xyz;
			this.rgb = rgb;
			this.intensity = intensity;
			lasClass = new byte[intensity.length];
			selected = new boolean[intensity.length];
			hidden = new boolean[intensity.length];
			deleted = new boolean[intensity.length];
		}

		Vec4 world(int i, Vec4 location, Quaternion rotation) {
			return new Vec4(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]).transformBy3(rotation).add3(location);
		}

		boolean isSelected(int i) {
			return selected[i] && !hidden[i] && !deleted[i];
		}
	}

	private final List<Store> stores = new ArrayList<>();
	private long changes, recordingStart;
	private boolean matchColour, matchIntensity;
	private byte[] matchRgbi;
	private float colourTolerance, intensityTolerance;
	private byte[] paintRgb;
	private int coverage, opacity;
	private Integer luminance;
	private boolean brightness;
	private ClipBox clipBox;
	private float vectorLevel = -1;
	private final List<int[]> vectorLines = new ArrayList<>();

	/** Loads a cloud's points: local coordinates (x, y, z per point), colours (r, g, b per point) and intensities. */
	public synchronized void addCloud(PointCloudObject cloud, double[] xyz, byte[] rgb, byte[] intensity) {
		stores.add(new Store(cloud, xyz, rgb, intensity));
	}

	public synchronized void activateClipBox(ClipBox box) {
		clipBox = box;
	}

	public synchronized float getVectorRenderLevel() {
		return vectorLevel;
	}

	/** Visits the points that the view shows: those of enabled clouds that are neither hidden nor deleted. */
	public synchronized void forEachVisiblePoint(PointVisitor visitor) {
		byte[] rgbi = new byte[4];
		for (Store s : stores) {
			if (s.cloud.isEnabled()) {
				Vec4 location = s.cloud.getLocationAsVec4();
				Quaternion rotation = s.cloud.getRotationQuaternion();
				for (int i = 0; i < s.intensity.length; i++) {
					if (!s.hidden[i] && !s.deleted[i]) {
						System.arraycopy(s.rgb, i * 3, rgbi, 0, 3);
						rgbi[3] = s.intensity[i];
						visitor.visit(s.cloud, s.world(i, location, rotation), rgbi, s.selected[i]);
					}
				}
			}
		}
	}

	@Override
	public synchronized void startHistoryRecording(WString folder, int mode) {
		recordingStart = changes;
	}

	@Override
	public synchronized boolean stopHistoryRecording() {
		return changes != recordingStart;
	}

	@Override
	public synchronized void activateMatch(boolean byColour, boolean byIntensity, byte[] rgbi, float colourTolerance, float intensityTolerance) {
		matchColour = byColour;
		matchIntensity = byIntensity;
		matchRgbi = rgbi.clone();
		this.colourTolerance = colourTolerance;
		this.intensityTolerance = intensityTolerance;
	}

	@Override
	public synchronized void activateColourProcess(byte[] rgb, int coverage, int opacity) {
		paintRgb = rgb.clone();
		this.coverage = coverage;
		this.opacity = opacity;
	}

	@Override
	public synchronized void activateLuminanceProcess(int amount, boolean isBrightness) {
		luminance = amount;
		brightness = isBrightness;
	}

	/** Selects, unselects, paints or changes the luminance of the editable points in (or, inverted, outside) a shape. */
	private synchronized void apply(Shape shape, boolean unselect, boolean invert) {
		try {
			for (Store s : stores) {
				if (!s.cloud.isEnabled() || s.cloud.isMasked()) {
					continue;
				}
				Vec4 location = s.cloud.getLocationAsVec4();
				Quaternion rotation = s.cloud.getRotationQuaternion();
				for (int i = 0; i < s.intensity.length; i++) {
					if (s.hidden[i] || s.deleted[i]) {
						continue;
					}
					Vec4 world = s.world(i, location, rotation);
					if ((clipBox != null && !clipBox.contains(world)) || shape.contains(world) == invert || !matches(s, i)) {
						continue;
					}
					if (paintRgb != null) {
						if (i * 37 % 100 < coverage) {
							for (int c = 0; c < 3; c++) {
								setColour(s, i * 3 + c, (paintRgb[c] & 0xff) * (opacity / 100f) + (s.rgb[i * 3 + c] & 0xff) * (1 - opacity / 100f));
							}
						}
					} else if (luminance != null) {
						for (int c = 0; c < 3; c++) {
							double old = s.rgb[i * 3 + c] & 0xff;
							setColour(s, i * 3 + c, brightness ? old + luminance : (old - 127.5) * (1 + luminance / 100.0) + 127.5);
						}
					} else if (s.selected[i] == unselect) {
						s.selected[i] = !unselect;
						changes++;
					}
				}
			}
		} finally {
			matchColour = matchIntensity = false;
			paintRgb = null;
			luminance = null;
			clipBox = null;
		}
	}

	/** A channel matches when it lies within tolerance tenths of the full range (0 to 255) of the match value. */
	private boolean matches(Store s, int i) {
		if (matchColour) {
			for (int c = 0; c < 3; c++) {
				if (Math.abs((s.rgb[i * 3 + c] & 0xff) - (matchRgbi[c] & 0xff)) > colourTolerance * 25.5f) {
					return false;
				}
			}
		}
		return !matchIntensity || Math.abs((s.intensity[i] & 0xff) - (matchRgbi[3] & 0xff)) <= intensityTolerance * 25.5f;
	}

	private void setColour(Store s, int index, double value) {
		byte colour = (byte) (int) Math.max(0, Math.min(255, value));
		if (s.rgb[index] != colour) {
			s.rgb[index] = colour;
			changes++;
		}
	}

	@Override
	public void selectPointsByVolume(final double[] p, int count, boolean unselect, boolean invert) {
		final Vec4 centre = new Vec4(p[0], p[1], p[2]);
		if (count == 4) {
			apply(world -> world.distanceTo3(centre) <= p[3], unselect, invert);
		} else {
			// an oriented box: after the centre, three axes each followed by its half extent
			apply(world -> {
				Vec4 d = world.subtract3(centre);
				for (int a = 3; a < 15; a += 4) {
					if (Math.abs(d.x * p[a] + d.y * p[a + 1] + d.z * p[a + 2]) > p[a + 3]) {
						return false;
					}
				}
				return true;
			}, unselect, invert);
		}
	}

	/** The polygon is in window coordinates with y from the top. */
	@Override
	public void selectPointsByScreen(final double[] modelView, final double[] projection, final int[] viewport, final int[] xy, final int count,
			boolean unselect, boolean invert) {
		apply(world -> {
			Vec4 s = LocationHelper.project(world, modelView, projection, viewport);
			double x = s.x, y = viewport[3] - s.y;
			boolean inside = false;
			for (int i = 0, j = count - 1; i < count; j = i++) {
				double xi = xy[i * 2], yi = xy[i * 2 + 1], xj = xy[j * 2], yj = xy[j * 2 + 1];
				if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
					inside = !inside;
				}
			}
			return inside && s.z >= 0 && s.z <= 1;
		}, unselect, invert);
	}

	@Override
	public void selectAllPoints() {
		apply(world -> true, false, false);
	}

	@Override
	public synchronized void invertSelectedPoints() {
		for (Store s : stores) {
			if (s.cloud.isEnabled() && !s.cloud.isMasked()) {
				for (int i = 0; i < s.intensity.length; i++) {
					if (!s.hidden[i] && !s.deleted[i]) {
						s.selected[i] = !s.selected[i];
						changes++;
					}
				}
			}
		}
	}

	@Override
	public synchronized void clearSelectedPoints() {
		for (Store s : stores) {
			for (int i = 0; i < s.intensity.length; i++) {
				if (s.selected[i]) {
					s.selected[i] = false;
					changes++;
				}
			}
		}
	}

	@Override
	public synchronized void deleteSelectedPoints() {
		for (Store s : stores) {
			for (int i = 0; i < s.intensity.length; i++) {
				if (s.isSelected(i)) {
					s.deleted[i] = true;
					s.selected[i] = false;
					changes++;
				}
			}
		}
	}

	@Override
	public synchronized long getSelectedPointsCount() {
		long count = 0;
		for (Store s : stores) {
			for (int i = 0; i < s.intensity.length; i++) {
				if (s.isSelected(i)) {
					count++;
				}
			}
		}
		return count;
	}

	/** Fills world positions (3 a point) and colours (r, g, b, intensity, class) of the selected points from start on. */
	@Override
	public synchronized int getSelectedPoints(double[] positions, byte[] colours, float[] gaussian, int start, int count) {
		int written = 0, seen = 0;
		for (Store s : stores) {
			Vec4 location = s.cloud.getLocationAsVec4();
			Quaternion rotation = s.cloud.getRotationQuaternion();
			for (int i = 0; i < s.intensity.length; i++) {
				if (!s.isSelected(i) || seen++ < start) {
					continue;
				}
				if (written >= count || written * 3 + 2 >= positions.length) {
					return written;
				}
				Vec4 world = s.world(i, location, rotation);
				positions[written * 3] = world.x;
				positions[written * 3 + 1] = world.y;
				positions[written * 3 + 2] = world.z;
				System.arraycopy(s.rgb, i * 3, colours, written * 5, 3);
				colours[written * 5 + 3] = s.intensity[i];
				colours[written * 5 + 4] = s.lasClass[i];
				written++;
			}
		}
		return written;
	}

	/** Hides the selected points of a cloud, or shows all its hidden points again. */
	@Override
	public synchronized void setHideSelectedPoints(long uid, boolean hide) {
		for (Store s : stores) {
			if (s.cloud.getUID() == uid) {
				for (int i = 0; i < s.intensity.length; i++) {
					if (hide ? s.isSelected(i) : s.hidden[i]) {
						s.hidden[i] = hide;
						changes++;
					}
				}
			}
		}
	}

	@Override
	public synchronized void setLasValueOnSelectedPoints(byte value) {
		for (Store s : stores) {
			for (int i = 0; i < s.intensity.length; i++) {
				if (s.isSelected(i) && s.lasClass[i] != value) {
					s.lasClass[i] = value;
					changes++;
				}
			}
		}
	}

	@Override
	public synchronized void setupVectorRender(float level) {
		vectorLevel = level;
	}

	/** One closed line per visible cloud: the window outline (y from the top) of its points in the current view. */
	@Override
	public synchronized void vectoriseDisplay(boolean outline) {
		vectorLines.clear();
		double[] modelView = RenderSettings.getModelViewMatrix(false), projection = RenderSettings.getProjectionMatrix();
		int[] viewport = RenderSettings.viewport;
		for (Store s : stores) {
			if (!s.cloud.isEnabled()) {
				continue;
			}
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			Vec4 location = s.cloud.getLocationAsVec4();
			Quaternion rotation = s.cloud.getRotationQuaternion();
			for (int i = 0; i < s.intensity.length; i++) {
				if (!s.hidden[i] && !s.deleted[i]) {
					Vec4 w = LocationHelper.project(s.world(i, location, rotation), modelView, projection, viewport);
					minX = Math.min(minX, w.x);
					maxX = Math.max(maxX, w.x);
					minY = Math.min(minY, viewport[3] - w.y);
					maxY = Math.max(maxY, viewport[3] - w.y);
				}
			}
			if (minX <= maxX) {
				int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY), x1 = (int) Math.ceil(maxX), y1 = (int) Math.ceil(maxY);
				vectorLines.add(new int[] { x0, y0, x1, y0, x1, y1, x0, y1, x0, y0 });
			}
		}
	}

	@Override
	public synchronized int getVectorLineCount() {
		return vectorLines.size();
	}

	@Override
	public synchronized int getVectorLineSize(int line) {
		return vectorLines.get(line).length / 2;
	}

	@Override
	public synchronized void getVectorLine(int line, int[] xy) {
		System.arraycopy(vectorLines.get(line), 0, xy, 0, vectorLines.get(line).length);
	}
}
