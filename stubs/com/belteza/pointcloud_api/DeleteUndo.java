// Stand-in for the host's com.belteza.pointcloud_api.DeleteUndo: the undo history entry for a deletion of points.
package com.belteza.pointcloud_api;

public class DeleteUndo {
}
