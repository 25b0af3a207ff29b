/*
 * Draws the plane points picked so far as large dots on top of the scene. The first point is red,
 * the second green and the third blue, and nothing is drawn until a first point exists.
 */
package com.belteza.pointcloud_edit.edit.editors.plane;

import com.jogamp.opengl.GL2;
import com.belteza.api.rendering.BeltezaRenderLayer;

import gov.nasa.worldwind.geom.Vec4;

public class PlaneLayer extends BeltezaRenderLayer {
    private final PlaneSelection planeSelection;

    public PlaneLayer(PlaneSelection planeSelection) {
        super(4, true, false);
        this.planeSelection = planeSelection;
    }

    @Override
    public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
        Vec4 points[] = planeSelection.getLocations();
        if (points[0] != null) {
            // Depth testing is turned off so the markers stay visible even behind cloud points; it
            // is turned back on, with point size 1 and white colour, after glEnd.
            gl.glDisable(GL2.GL_DEPTH_TEST);
            gl.glPointSize(10);
            gl.glBegin(GL2.GL_POINTS);
            gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
            // Each vertex is sent as its offset from eyePoint, not in absolute coordinates.
            Vec4 offset = points[0].subtract3(eyePoint);
            gl.glVertex3d(offset.x, offset.y, offset.z);
            // Later points are drawn only once picked; after a full triple the next click replaces
            // point 0 while points 1 and 2 are still drawn.
            if (points[1] != null) {
                gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
                offset = points[1].subtract3(eyePoint);
                gl.glVertex3d(offset.x, offset.y, offset.z);
            }
            if (points[2] != null) {
                gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);
                offset = points[2].subtract3(eyePoint);
                gl.glVertex3d(offset.x, offset.y, offset.z);
            }
            gl.glEnd();
            gl.glPointSize(1);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glEnable(GL2.GL_DEPTH_TEST);
        }
    }
    
}
