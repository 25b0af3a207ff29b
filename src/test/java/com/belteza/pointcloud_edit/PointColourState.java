package com.belteza.pointcloud_edit;

import com.belteza.api.data.ToolInterface;
import com.belteza.pointcloud.PointCloudTool;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** The state of the host's point colour tool, found among the tool services as EditPanel finds it. */
final class PointColourState {

	/**
	 * Throws rather than returning a default, so a test can't read a state from a host that has no
	 * point colour tool registered.
	 */
	static int of(BundleContext context) throws Exception {
		for (ServiceReference<ToolInterface> reference : context.getServiceReferences(ToolInterface.class, null)) {
			if (context.getService(reference) instanceof PointCloudTool.PointColour) {
				// Fetches the service again after the instanceof check, so it reads the state of
				// the same tool that matched.
				return ((PointCloudTool.PointColour) context.getService(reference)).getState();
			}
		}
		throw new IllegalStateException("no point colour tool");
	}
}
