// Stand-in for the host's com.belteza.pointcloud_generator.FileInterface: a source of points for the generator.
package com.belteza.pointcloud_generator;

import com.belteza.pointcloud_api.KPointBundle;

public interface FileInterface {

	boolean hasMorePoints();

	KPointBundle getNextPoint();
}
