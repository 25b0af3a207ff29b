// Stand-in for the host's com.belteza.pointcloud_generator.ProcessDetails: the settings of a point file generation.
package com.belteza.pointcloud_generator;

public class ProcessDetails {

	public boolean keepFileNames = true;
	public String outputName;
	public boolean openColour = false;
	public int compressionMode = 0;
	public double spacing = 0;
	public double noiseFilter = 0;
}
