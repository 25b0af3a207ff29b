/*
 * Shows a spinner for the brush diameter in metres. Whenever the value changes, it pushes half of
 * it as the radius into the shared BrushSelection. While enabled, it also registers a wheel
 * listener on the render view so that Ctrl plus the mouse wheel rescales the diameter. The
 * selection and the wheel listener are static, so building a second panel replaces them for every
 * panel. The spinner step size adapts to the current diameter.
 */
package com.belteza.pointcloud_edit.edit.editors.brush;

import com.belteza.api.Language;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class BrushOptionPanel extends JPanel {

    private static BrushSelection brushSelection;

    private static boolean ignoreSizeChange = false;
    private static MouseWheelListener mouseWheelListener;
    private JLabel brushLabel;
    private JPanel jPanel1;
    private JSpinner sizeSpinner;

    public static BrushSelection getBrushSelection() {
        return brushSelection;
    }

    public BrushOptionPanel(BrushSelection brushSelection) {
        BrushOptionPanel.brushSelection = brushSelection;
        initComponents();
        // Replaces the fixed label text set in initComponents with the translated text.
        brushLabel.setText(Language.getTranslatedText("PointCloud_Edit", "brush_diameter") + " (m):");

        // Ctrl + mouse wheel scales the brush size by 10% per click
        mouseWheelListener = new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (e.isControlDown()) {
                    double currentSize = (double) sizeSpinner.getValue();

                    // Negative rotations grow the brush. At 1.0 m, a rotation of -1 gives 1.0 -
                    // (-0.1 × 1.0) = 1.1, and a rotation of 2 gives 1.0 - 0.2 = 0.8.
                    double clicks = e.getWheelRotation();
                    clicks = clicks * 0.1f;
                    currentSize -= (clicks * currentSize);
                    SpinnerNumberModel model = (SpinnerNumberModel) sizeSpinner.getModel();
                    // Clamps to the spinner bounds, 0.001 to 25, so the wheel cannot push the
                    // diameter outside the range the spinner buttons allow.
                    currentSize = Math.max((Double) model.getMinimum(), Math.min((Double) model.getMaximum(), currentSize));
                    sizeSpinner.setValue(currentSize);
                    e.consume();
                }
            }
        };
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only adds or removes the wheel listener on the render view.
        if (enabled) {
            RenderSettings.addMouseWheelListener(mouseWheelListener);
        } else {
            RenderSettings.removeMouseWheelListener(mouseWheelListener);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        brushLabel = new javax.swing.JLabel();
        sizeSpinner = new javax.swing.JSpinner();

        setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        brushLabel.setText("Brush Size (m):");
        jPanel1.add(brushLabel, java.awt.BorderLayout.NORTH);

        // Starts at a 1.0 m diameter, matching the 0.5 radius BrushEdit gives BrushSelection; the
        // range is 0.001 to 25 with a 0.1 step.
        sizeSpinner.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.001d, 25d, 0.10d));
        sizeSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                sizeSpinnerStateChanged(evt);
            }
        });
        jPanel1.add(sizeSpinner, java.awt.BorderLayout.CENTER);

        add(jPanel1, java.awt.BorderLayout.NORTH);
    }

    private void sizeSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        // The spinner holds the diameter, so 1.0 becomes a radius of 0.5.
        brushSelection.setRadius((double) sizeSpinner.getValue() / 2.0f);

        // Finer step sizes for smaller brushes
        if (!ignoreSizeChange) {
            ignoreSizeChange = true;
            ((SpinnerNumberModel) sizeSpinner.getModel()).setStepSize(0.1);

            // Diameters of 0.1 or less step by 0.001, those up to 1.0 step by 0.01, and larger
            // ones by 0.1. For example, 0.5 steps by 0.01.
            if ((double) sizeSpinner.getValue() <= 0.1) {
                ((SpinnerNumberModel) sizeSpinner.getModel()).setStepSize(0.001);
            } else if ((double) sizeSpinner.getValue() <= 1.0f) {
                ((SpinnerNumberModel) sizeSpinner.getModel()).setStepSize(0.01);
            }

            ignoreSizeChange = false;
        }

        // Redraws so the sphere shows the new radius.
        LayoutHelper.forceRedraw();
    }

}
