/*
 * Provides a toolbar tool that shows a registration panel as the active editor and keeps the panel
 * refreshed. On application startup it subscribes once to point cloud tracker changes, and each
 * change calls the panel's setup. Activation also calls setup, publishes the "active" change and
 * turns on snapping.
 */
package com.belteza.pointcloud_edit.registration;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.BasicTool;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.pointcloud.PointCloudTool;
import com.belteza.pointcloud_edit.PointCloudTracker;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class PointCloudRegistrator extends BasicTool {
	private final RegistrationPanel registrationPanel;

	public PointCloudRegistrator(BundleContext context) {
		super(
				Language.getTranslatedText("PointCloud_Edit", "register_point"), 
				new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/registration.png")),
				true, 
				true);
		
		// The panel gets the full-size icon, because the icon field is replaced by a 32x32 copy
		// further down.
		registrationPanel = new RegistrationPanel(context, (ImageIcon) icon);
        registrationPanel.setSize(300, 385);
		
		Api.addStartupListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				PointCloudTracker.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						registrationPanel.setup();
					}
				});
				// Removes itself after the first startup event, so the tracker listener is added
				// only once.
				Api.removeStartupListener(this);
			}
		});
		
        Image img = ((ImageIcon)icon).getImage();  
        Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);  
        icon = new ImageIcon(newimg);
	}
	
	@Override
	public void setActive(boolean newValue) {
		// Refreshes the panel on every toggle, including deactivation.
		registrationPanel.setup();
		
		boolean oldValue = active;
		active = newValue;
	    pcs.firePropertyChange("active", oldValue, newValue);
		LayoutHelper.setEditor(active, registrationPanel, this);
		
		// Snapping is only switched on here. Deactivating leaves it in its current state.
		if(newValue) {
			PointCloudTool.enableSnapTool(newValue);
		}
	}
}
