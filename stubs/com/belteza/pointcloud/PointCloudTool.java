// Stand-in for the host's com.belteza.pointcloud.PointCloudTool: the snap tool switch, and the point colour tool whose
// button cycles the view's point colours: 0 default, 1 colour, 2 intensity.
package com.belteza.pointcloud;

import com.belteza.api.data.BasicTool;
import com.belteza.api.ui.helpers.LayoutHelper;

public class PointCloudTool {

	private static volatile boolean snapTool = false;

	public static void enableSnapTool(boolean enable) {
		snapTool = enable;
	}

	public static class PointColour extends BasicTool {

		private static volatile int state = 0;

		public PointColour() {
			super("Point Colour", null, true, false);
		}

		/** The state of the host's point colour tool, as the view shows it. */
		public static int getDisplayState() {
			return state;
		}

		public int getState() {
			return state;
		}

		@Override
		public void setActive(boolean newValue) {
			state = (state + 1) % 3;
			boolean oldValue = active;
			active = state != 0;
			pcs.firePropertyChange("active", oldValue, active);
			LayoutHelper.forceRedraw();
		}
	}
}
