// Stand-in for the host's com.belteza.api.data.DataObjectHandlerInterface: a service that opens files as data objects.
package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;

public interface DataObjectHandlerInterface {

	boolean canRead(File file);

	String getName();

	void createObjectWithProperties(File[] files, Vec4 location, Object properties) throws Exception;
}
