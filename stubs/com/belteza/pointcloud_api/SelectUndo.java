// Stand-in for the host's com.belteza.pointcloud_api.SelectUndo: the undo history entry for a change of the point selection.
package com.belteza.pointcloud_api;

public class SelectUndo {
}
