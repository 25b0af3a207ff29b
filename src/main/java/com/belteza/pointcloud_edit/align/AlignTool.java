/*
 * Toolbar tool that shows an AlignPanel in the editor area while it is active.
 */
package com.belteza.pointcloud_edit.align;

import com.belteza.api.Language;
import com.belteza.api.data.BasicTool;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.pointcloud_edit.Activator;

import java.awt.Image;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class AlignTool extends BasicTool {

    private final AlignPanel alignPanel;

    public AlignTool(BundleContext context) {
        // The icon is loaded through the bundle's class loader and then replaced in the inherited
        // icon field by a smooth-scaled 32 by 32 copy.
        super(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "alignment"), new ImageIcon(AlignTool.class.getClassLoader().getResource("icons/vertical.png")), true, true);
        Image img = ((ImageIcon) icon).getImage();
        Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
        icon = new ImageIcon(newimg);
        alignPanel = new AlignPanel();
    }

    @Override
    public void setActive(boolean newValue) {
        super.setActive(newValue);
        LayoutHelper.setEditor(newValue, alignPanel, this);
        pcs.firePropertyChange("active", !newValue, newValue);
        // Uses the inherited active flag set by super.setActive; on deactivation this removes the
        // panel's picking listener and render layer.
        alignPanel.setVisible(active);
    }

}
