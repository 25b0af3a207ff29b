/*
 * Editor contract: toggle activity, accept a SelectionJob, supply an options panel.
 */
package com.belteza.pointcloud_edit.edit.editors;

import javax.swing.JPanel;

public interface PointEditorInterface {

    public void setActive(boolean active);

    public void setSelectionJob(SelectionJob job);

    public JPanel getOptionsPanel();
}
