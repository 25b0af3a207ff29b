/*
 * Centre, normal and radius of a patch surface to be filled.
 */
package com.belteza.pointcloud_edit.edit.editors;

import gov.nasa.worldwind.geom.Vec4;

public class PatchJobDetails {

    public Vec4 center, normal;
    public float radius;

    public PatchJobDetails() {
    }
}
