/*
 * Editing tool that owns one EditPanel. Its icon is shrunk to 32 by 32 after construction, and
 * each setActive call notifies listeners and resets the panel's editors before the layout helper
 * shows or hides the panel.
 */
package com.belteza.pointcloud_edit.edit;

import com.belteza.api.Language;
import com.belteza.api.data.BasicTool;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.Image;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class PointEdit extends BasicTool {

    private final EditPanel editPanel;

    /**
     * Creates a new instance of PointEdit
     */
    public PointEdit(BundleContext context) {
        super(Language.getTranslatedText("PointCloud_Edit", "editing"), // NOI18N
                new ImageIcon(PointEdit.class.getClassLoader().getResource("icons/pointedit.png")), true, true); // NOI18N
        // The base constructor stores the full-size icon in the inherited field, so it is read
        // back here and swapped for a smoothly scaled copy.
        Image img = ((ImageIcon) icon).getImage();
        Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
        icon = new ImageIcon(newimg);
        editPanel = new EditPanel(context);
    }

    @Override
    public void setActive(boolean newValue) {
        boolean oldValue = active;
        active = newValue;
        pcs.firePropertyChange("active", oldValue, active); // NOI18N

        // Editors are reset on every toggle, so any active editor is turned off whether the tool
        // opens or closes.
        editPanel.disableEditors(null);
        LayoutHelper.setEditor(active, editPanel, this);
    }
}
