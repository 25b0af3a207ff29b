/*
 * Draws the brush as a translucent sphere centred on the current brush location, with the brush
 * radius, so the user sees what will be edited. Nothing is drawn until a mouse location has been
 * set, and the sphere colour follows the selection job that BrushEdit passes in.
 */
package com.belteza.pointcloud_edit.edit.editors.brush;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.glu.gl2.GLUgl2;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;

import gov.nasa.worldwind.geom.Vec4;

public class BrushLayer extends BeltezaRenderLayer {

    private final BrushSelection brushSelection;
    private final GLUgl2 glu = new GLUgl2();
    private GLUquadric quadric;
    private SelectionJob selectionJob;

    public BrushLayer(BrushSelection brushSelection) {
        super(4, true, false);
        this.brushSelection = brushSelection;
    }

    public void setSelectionJob(SelectionJob job) {
        this.selectionJob = job;
    }

    public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
        if (brushSelection.getMouseLocation() != null) {
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPushMatrix();
            Vec4 mousePoint = brushSelection.getMouseLocation();
            // Translates by the mouse point minus the eye point, so the sphere is placed in
            // coordinates relative to the eye.
            gl.glTranslated(
                    mousePoint.x - eyePoint.x,
                    mousePoint.y - eyePoint.y,
                    mousePoint.z - eyePoint.z);

            // The quadric is created on the first render and reused on every later frame.
            if (quadric == null) {
                quadric = glu.gluNewQuadric();
                glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
            }
            // Depth writes are off while the translucent sphere draws, so it leaves no depth
            // values that would hide points behind it; they are turned back on below.
            gl.glDepthMask(false);
            // Green is used for any job type other than unselect and paint.
            gl.glColor4f(0.3f, 1f, 0.3f, 0.4f);
            // Unselect is drawn yellow, paint in the paint colour
            if (selectionJob.type == SelectionJob.UNSELECT) {
                gl.glColor4f(1f, 1f, 0f, 0.4f);
            } else if (selectionJob.type == SelectionJob.PAINT) {
                // Job colour channels are 0 to 255 values scaled to the 0 to 1 range, so 255
                // becomes 1.0.
                gl.glColor4f(selectionJob.colour[0] / 255f,
                        selectionJob.colour[1] / 255f,
                        selectionJob.colour[2] / 255f, 0.4f);
            }
            gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL2.GL_BLEND);

            glu.gluSphere(quadric, brushSelection.getRadius(), 40, 40);
            // Colour, blending and depth-write state are restored so later layers draw with the
            // defaults.
            gl.glColor4f(1f, 1f, 1f, 1f);
            gl.glDisable(GL2.GL_BLEND);
            gl.glDepthMask(true);
            gl.glPopMatrix();
        }
    }

}
