/*
 * Draws the fence being built as a translucent line loop over the scene. The colour is green for
 * selecting, yellow for unselecting, or the job's paint colour. Nothing is drawn until the fence
 * has at least one vertex, and selectionJob must be set before that happens.
 */
package com.belteza.pointcloud_edit.edit.editors.fence;

import com.jogamp.opengl.GL2;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Point;

public class FenceLayer extends BeltezaRenderLayer {

	private final FenceSelection fenceSelection;
	private SelectionJob selectionJob;

	public FenceLayer(FenceSelection fenceSelection) {
		super(4, true, false);
		this.fenceSelection = fenceSelection;
	}
	
	public void setSelectionJob(SelectionJob selectionJob) {
		this.selectionJob = selectionJob;
	}

	public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
		if (fenceSelection.getScreenLocations().size() > 0) {

			gl.glColor4f(0.3f, 1f, 0.3f, 0.4f);			
			if (selectionJob.type == SelectionJob.UNSELECT) {
				gl.glColor4f(1f, 1f, 0f, 0.4f);
			} else if (selectionJob.type == SelectionJob.PAINT) {
				gl.glColor4f(selectionJob.colour[0]/255f, selectionJob.colour[1]/255f, selectionJob.colour[2]/255f, 0.4f);
			}

			gl.glLineWidth(1);
			gl.glDepthMask(false);

			// Both matrices are reset to identity, so vertices are given directly in normalized
			// device coordinates from -1 to 1. Each matrix is pushed and later popped to restore
			// the scene's own transforms.
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();

			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslated(0, 0, -1);

			gl.glBegin(GL2.GL_LINE_LOOP);

			double width = RenderSettings.viewport[2];
			double height = RenderSettings.viewport[3];
			for (final Vec4 p : fenceSelection.getScreenLocations()) {
				// With a width of 800, x = 200 maps to 200/800*2-1 = -0.5. Stored screen y is used
				// unflipped, unlike the mouse y below.
				gl.glVertex2d((p.getX()) / width * 2.0 - 1, (p.getY()) / height * 2.0 - 1);
			}
			
			// While no job is running, the loop is closed through the live mouse position, giving
			// a rubber-band edge to the cursor.
			if(fenceSelection.processingComplete()) {
				final Point p = LocationHelper.getMousePosition();
				// Mouse y counts from the top of the window, so it is negated after scaling.
				gl.glVertex2d(p.getX() / width * 2.0 - 1, -(p.getY() / height * 2.0 - 1));
			}
			gl.glEnd();

			gl.glColor4f(1f, 1f, 1f, 1f);

			gl.glPopMatrix();

			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPopMatrix();

			gl.glDepthMask(true);
		}
	}
}
