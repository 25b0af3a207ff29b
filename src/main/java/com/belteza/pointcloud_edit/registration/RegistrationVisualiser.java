/*
 * Draws two sets of points as an extra layer: reference points in green and register points in
 * red. setPoints stores translated copies and render reads them, and both work under the same lock
 * so a frame never sees a half-filled list. Drawing is done relative to the first reference point.
 */
package com.belteza.pointcloud_edit.registration;

import com.jogamp.opengl.GL2;
import com.belteza.pointcloud_api.KPoint;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.DrawContext;

import java.util.ArrayList;
import java.util.List;

public class RegistrationVisualiser extends RenderableLayer {
	private List<KPoint> referencePoints = new ArrayList<>();
	private List<KPoint> registerPoints = new ArrayList<>();
	/**
	 * Guards both lists between setPoints and render.
	 */
	private final Object lock = new Object();
	
	/**
	 * Stores each input point shifted by center, for example (1,2,3) with center (1000,2000,0)
	 * becomes (1001,2002,3). The caller's lists are not kept.
	 */
	public void setPoints(List<KPoint> referencePoints, List<KPoint> registerPoints, Vec4 center) {
		synchronized (lock) {
			this.referencePoints.clear();
			this.registerPoints.clear();
		
		    for(KPoint point : referencePoints) {
		    	this.referencePoints.add(new KPoint(point.x + center.x, point.y + center.y, point.z + center.z));
		    }
		    
		    for(KPoint point : registerPoints) {
		    	this.registerPoints.add(new KPoint(point.x + center.x, point.y + center.y, point.z + center.z));
		    }
		}
	}
	
	@Override
	public void render(DrawContext dc) {
		if(isEnabled()) {
			super.render(dc);
			synchronized (lock) {
				// Nothing is drawn when there are no reference points, even if register points
				// exist.
				if(referencePoints!=null && registerPoints!=null && !referencePoints.isEmpty()) {
					Vec4 referenceCenter = new Vec4(referencePoints.get(0).x, referencePoints.get(0).y, referencePoints.get(0).z);
					// Offsets every vertex from the first reference point so the float casts below
					// keep precision for large coordinates.
					dc.getView().pushReferenceCenter(dc, referenceCenter);
	               
					GL2 gl = dc.getGL().getGL2();
	               
					gl.glBegin(GL2.GL_POINTS);
					{
						gl.glColor3ub((byte)0x00, (byte)0xFF, (byte)0x00);
		               
						for(KPoint point : referencePoints) {
							float x = (float) (point.x-referenceCenter.x);
							float y = (float) (point.y-referenceCenter.y);
							float z = (float) (point.z-referenceCenter.z);
		                       
							gl.glVertex3f(x, y, z);
						}
						
						gl.glColor3ub((byte)0xFF, (byte)0x00, (byte)0x00);
						
						for(KPoint point : registerPoints) {
							float x = (float) (point.x-referenceCenter.x);
							float y = (float) (point.y-referenceCenter.y);
							float z = (float) (point.z-referenceCenter.z);
		                       
							gl.glVertex3f(x, y, z);
						}
						
						// Resets the colour to white so later drawing is not tinted red.
						gl.glColor3ub((byte)0xFF, (byte)0xFF, (byte)0xFF);
					}
		           
					gl.glEnd();
					// Balances the push above, restoring the view's reference center.
					dc.getView().popReferenceCenter(dc);
				}
			}
		}
	}
}
