/*
 * Swing panel with two spinners that write the plane width and size straight into the shared
 * PlaneSelection on every change. Both labels and spinners are stacked in a four-row grid at the
 * top of the panel.
 */
package com.belteza.pointcloud_edit.edit.editors.plane;

import com.belteza.api.Language;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PlaneOptionsPanel extends JPanel {
    private final PlaneSelection planeSelection;
    
    public PlaneOptionsPanel(PlaneSelection planeSelection) {
        this.planeSelection = planeSelection;
        // initComponents has to run first because it creates the labels; their placeholder English
        // text is then replaced with translated text plus a metre unit.
        initComponents();
        widthLabel.setText(Language.getTranslatedText("PointCloud_Edit", "width") + " (m):");
        radiusLabel.setText(Language.getTranslatedText("PointCloud_Edit", "size") + " (m):");
    }
    
    private void initComponents() {
        jPanel1 = new JPanel();
        widthLabel = new JLabel();
        widthSpinner = new JSpinner();
        radiusLabel = new JLabel();
        radiusSpinner = new JSpinner();

        setLayout(new BorderLayout());

        jPanel1.setLayout(new GridLayout(4, 1));

        widthLabel.setText("Plane Width (m):");
        jPanel1.add(widthLabel);

        // Starts at 1.0, the same as PlaneSelection's initial width, so the panel and the
        // selection agree before any change; null minimum and maximum leave the value unbounded,
        // stepping by 0.1.
        widthSpinner.setModel(new SpinnerNumberModel(1.0, null, null, 0.1));
        widthSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                widthSpinnerStateChanged(evt);
            }
        });
        jPanel1.add(widthSpinner);

        radiusLabel.setText("Search Radius (m):");
        jPanel1.add(radiusLabel);

        // Starts at 5.0, matching PlaneSelection's initial radius, and is also unbounded with a
        // 0.1 step.
        radiusSpinner.setModel(new SpinnerNumberModel(5.0, null, null, 0.1));
        radiusSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                radiusSpinnerStateChanged(evt);
            }
        });
        jPanel1.add(radiusSpinner);

        add(jPanel1, BorderLayout.NORTH);
    }

    private void widthSpinnerStateChanged(ChangeEvent evt) {
        // The model holds Double values, so the cast unboxes the current value; the selection uses
        // it from the next job on.
        planeSelection.setWidth((double)widthSpinner.getValue());
    }

    private void radiusSpinnerStateChanged(ChangeEvent evt) {
        planeSelection.setRadius((double)radiusSpinner.getValue());
    }
    
    private JPanel jPanel1;
    private JLabel radiusLabel;
    private JSpinner radiusSpinner;
    private JSpinner widthSpinner;
    private JLabel widthLabel;
}
