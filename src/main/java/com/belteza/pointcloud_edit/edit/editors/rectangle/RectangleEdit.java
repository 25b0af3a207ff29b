/*
 * Lets the user drag out a rectangular fence on screen with the left mouse button, reusing the
 * fence editor's selection and processing. A press seeds the selection with three copies of the
 * cursor position, and each drag rebuilds all four corners from the stored anchor and the current
 * cursor. Release hands the finished selection to process(). The drag listener is registered only
 * while the editor is active, through setActive.
 */
package com.belteza.pointcloud_edit.edit.editors.rectangle;

import com.belteza.api.Language;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.pointcloud_edit.edit.editors.fence.FenceEdit;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class RectangleEdit extends FenceEdit {
	/**
	 * Registered and removed in setActive, so drags are ignored while the editor is inactive.
	 */
	private MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter() {
        @Override
       	public void mouseDragged(MouseEvent e) {
			if(SwingUtilities.isLeftMouseButton(e)) {
				ArrayList<Vec4> world = new ArrayList<>();
				// Copies the current corners because the list is cleared and refilled below.
				world.addAll(fenceSelection.getWorldLocations());
				
				try {
					// An empty selection means no press has seeded it yet, so the drag does
					// nothing.
					if(!world.isEmpty()) {
						// Index 2 is the fixed anchor. The press fills it, and the reordering
						// below puts the anchor back at index 2 after every drag.
						Vec4 tl = LocationHelper.project(world.get(2));
						Vec4 br = LocationHelper.project(LocationHelper.getCursorPositionAsVector());
						// Combines screen coordinates, for example anchor (100,50) and cursor
						// (300,200) give bl (100,200) and tr (300,50). Each new corner takes its
						// depth from the point whose y it uses.
						Vec4 bl = new Vec4(tl.x, br.y, br.z);
						Vec4 tr = new Vec4(br.x, tl.y, tl.z);
						
						world.clear();
						
						// The order br, bl, tl, tr keeps the anchor at index 2 for the next drag
						// event.
						world.add(LocationHelper.unProject(br));
						world.add(LocationHelper.unProject(bl));
						world.add(LocationHelper.unProject(tl));
						world.add(LocationHelper.unProject(tr));

						fenceSelection.updateWorldLocations(world);						
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};
	
	public RectangleEdit(BundleContext context) {
		super(context);
		
		ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(SwingUtilities.isLeftMouseButton(e)) {
					// Adds three points so that index 2 exists before the first drag.
					fenceSelection.startSelection();
					
					fenceSelection.addPoint(LocationHelper.getCursorPositionAsVector());
					fenceSelection.addPoint(LocationHelper.getCursorPositionAsVector());
					fenceSelection.addPoint(LocationHelper.getCursorPositionAsVector());
				}
			}
			
			public void mouseReleased(MouseEvent e) {
				if(SwingUtilities.isLeftMouseButton(e)) {
					process();
				}
			}
		};
	}

	@Override
	public void setActive(boolean edit) {
		// Parent setup runs first, then the extra drag listener is attached or detached to match.
		super.setActive(edit);		
		if(edit) {
			RenderSettings.addMouseMotionListener(mouseMotionAdapter);
		}
		else {
			RenderSettings.removeMouseMotionListener(mouseMotionAdapter);
		}
	}
	
	@Override
	public String toString() {
		return Language.getTranslatedText("PointCloud_Edit", "rectangle");
	}
}
