package com.belteza.pointcloud_edit.vector;

import com.belteza.api.Language;
import com.belteza.api.data.BasicTool;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.Image;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

/**
 * Configures the rendering based on a numeric value.
 * 
 */
public class VectorTool extends BasicTool {

	//the vector panel
	private final VectorPanel vectorPanel;

	public VectorTool(BundleContext context) {
		super(Language.getTranslatedText("PointCloud_Edit", "vector"), new ImageIcon(VectorTool.class.getClassLoader()
				.getResource("icons/edit.png")), true, true);

		//resize icon to default size.
		Image img = ((ImageIcon) icon).getImage();
		// Scales the icon to the 32×32 default size.
		Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
		icon = new ImageIcon(newimg);
		
		// A single panel is created here and reused for every activation.
		vectorPanel = new VectorPanel(context);
	}

	@Override
	public void setActive(boolean newValue) {
		boolean oldValue = active;
		active = newValue;

		// The panel is shown or hidden according to the new active state.
		pcs.firePropertyChange("active", oldValue, newValue);

		//add it to the frame as an editor
		LayoutHelper.setEditor(active, vectorPanel, this);

	}

	/**
	 * Always returns true.
	 */
	public boolean isExclusive() {
		return true;
	}

}
