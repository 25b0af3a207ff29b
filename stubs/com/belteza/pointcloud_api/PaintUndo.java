// Stand-in for the host's com.belteza.pointcloud_api.PaintUndo: the undo history entry for a paint or other colour change of points.
package com.belteza.pointcloud_api;

public class PaintUndo {
}
