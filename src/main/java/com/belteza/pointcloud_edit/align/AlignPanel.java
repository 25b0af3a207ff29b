/*
 * Rotates a point cloud so that a plane picked with three clicks in the 3D view takes a vertical
 * or horizontal orientation relative to the camera. The user chooses the cloud in referenceCombo
 * and the mode in alignCombo, then toggles planeButton, which installs a mouse listener and a
 * render layer. Each click adds the cursor position to selectedPoints, and the layer draws the
 * picked outline. The third click runs doAlignment, which computes a quaternion and applies it
 * through doRegistration, then turns picking off. The cloud list is filled from PointCloudTracker
 * events, and Escape cancels picking.
 */
package com.belteza.pointcloud_edit.align;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_edit.Activator;
import com.belteza.pointcloud_edit.PointCloudTracker;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.WWMath;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AlignPanel extends JPanel {

    /**
     * Click listener that is attached to the 3D view only while picking; the button handler, the
     * Escape hook and setupListeners all add or remove this same instance.
     */
    private final MouseAdapter ma;
    private final SelectionRenderer selectionRenderer = new SelectionRenderer();
    /**
     * World positions of the clicks so far. The list is cleared on every planeButton toggle;
     * doAlignment reads the first three, and the renderer draws all of them.
     */
    private final ArrayList<Vec4> selectedPoints = new ArrayList<>();

    /**
     * Creates new form AlignPanel
     */
    public AlignPanel() {
        initComponents();
        ((TitledBorder) alignPanel.getBorder()).setTitle(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "alignment"));
        // The generated English items are replaced with translated ones in the same order;
        // doAlignment treats index 0 as vertical.
        alignCombo.removeAllItems();
        alignCombo.addItem(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "vertical"));
        alignCombo.addItem(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "horizontal"));
        planeButton.setText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "select_plane"));
        ma = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                if (planeButton.isSelected()) {
                    selectedPoints.add(LocationHelper.getCursorPositionAsVector());
                }
                LayoutHelper.forceRedraw();
                // The third click completes the plane: alignment runs, then the button is
                // unselected and the listener and layer are removed, so further clicks add nothing
                // until picking is restarted.
                if (selectedPoints.size() > 2) {
                    doAlignment();
                    planeButton.setSelected(false);
                    setupListeners(false);
                }
            }
        };
        // The tracker subscription is made only once the application reports startup, and the
        // startup listener then removes itself, so at most one subscription is added.
        Api.addStartupListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                PointCloudTracker.addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Any change in the set of tracked clouds rebuilds the combo, since the
                        // event values carry no information.
                        setup();
                    }
                });
                Api.removeStartupListener(this);
            }
        });

        // Global key hook: Escape while picking ends it as the third click would, but without
        // aligning, and returning true consumes the key. The picked points remain until the next
        // toggle, but with the layer removed they are no longer drawn.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor() {
            @Override
            public boolean postProcessKeyEvent(KeyEvent e) {
                if (planeButton.isSelected()) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        planeButton.setSelected(false);
                        RenderSettings.removeRenderLayer(selectionRenderer);
                        RenderSettings.removeMouseListener(ma);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Adds or removes the render layer and the mouse listener together, so the outline is drawn
     * only while clicks are being recorded.
     */
    private void setupListeners(boolean active) {
        if (active) {
            RenderSettings.addRenderLayer(selectionRenderer);
            RenderSettings.addMouseListener(ma);
        } else {
            RenderSettings.removeRenderLayer(selectionRenderer);
            RenderSettings.removeMouseListener(ma);
        }
    }

    private void doAlignment() {
        if (!(referenceCombo.getSelectedItem() instanceof PointCloudObject)) {
            return; // no point cloud chosen (none loaded yet, or the combo's placeholder items)
        }
        PointCloudObject refCloud = (PointCloudObject) referenceCombo.getSelectedItem();
        Vec4 refPoint1 = selectedPoints.get(0);
        Vec4 refPoint2 = selectedPoints.get(1);
        Vec4 refPoint3 = selectedPoints.get(2);

        // All three picks must be non-null before a normal is computed from them.
        if (refPoint1 != null && refPoint2 != null && refPoint3 != null) {
            //rotate the cloud so the selected plane aligns to the camera's up vector
            Vec4 normal = WWMath.computeTriangleNormal(refPoint1, refPoint2, refPoint3);
            if (normal.getLength3() == 0) {
                // points on one line (a double-click gives two alike) make no plane
                return;
            }
            // Centre minus eye is the view direction. A normal more than 90° from it is flipped,
            // so the normal points away from the viewer whichever winding the three clicks had.
            if (normal.angleBetween3(RenderSettings.camera.center.subtract3(RenderSettings.camera.eye)).degrees > 90) {
                normal = normal.getNegative3();
            }
            Vec4 up = RenderSettings.camera.getRotateUpVector();
            // The cross product is perpendicular to both the normal and up, which is the axis that
            // turns one toward the other.
            Vec4 rotationAxis = normal.cross3(up);
            if (rotationAxis.getLength3() == 0) {
                // the plane faces up already: any axis across the up vector turns it
                rotationAxis = up.perpendicularVectors()[0];
            }
            // Example: a normal 30° from up gives 210°, and vertical mode adds 90 more for 300°.
            Angle rotationAngle = normal.angleBetween3(up).addDegrees(180);
            if (alignCombo.getSelectedIndex() == 0) {
                rotationAngle = rotationAngle.addDegrees(90d);
            }

            //create a new orientation q
            Quaternion q1 = Quaternion.fromAxisAngle(rotationAngle, rotationAxis);
            // Only rotation is applied; the zero offset leaves the cloud's location unchanged.
            doRegistration(refCloud, Vec4.ZERO, q1);

        }
    }

    /**
     * Takes a history snapshot first, then sets location and rotation with history tracking and
     * peer notification switched off, and switches both back on afterwards.
     */
    private void doRegistration(DataObject object, Vec4 registrationOffset, Quaternion registrationQ) {
        object.historySnapshot();
        object.enableHistoryTracking(false);
        object.setNotifySelectedPeers(false);

        //move and rotate the item
        object.setLocationAsVec4(object.getLocationAsVec4().add3(registrationOffset));
        // Left-multiplying composes the new rotation with the cloud's existing one instead of
        // replacing it.
        object.setRotationQuaternion(registrationQ.multiply(object.getRotationQuaternion()));

        object.setNotifySelectedPeers(true);
        object.enableHistoryTracking(true);

        LayoutHelper.forceRedraw();
    }

    /**
     * Rebuilds the combo from the tracker's current list and drops the generated placeholders.
     * With no clouds loaded the combo is empty, and doAlignment then returns early because the
     * selection is null.
     */
    private void setup() {
        referenceCombo.removeAllItems();
        for (PointCloudObject pco : PointCloudTracker.getPointClouds()) {
            referenceCombo.addItem(pco);
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        alignPanel = new javax.swing.JPanel();
        referenceCombo = new javax.swing.JComboBox();
        planeButton = new javax.swing.JToggleButton();
        alignCombo = new javax.swing.JComboBox();

        setLayout(new java.awt.BorderLayout());

        alignPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Point Cloud"));
        alignPanel.setLayout(new java.awt.BorderLayout(5, 5));

        // Placeholder strings that last only until setup first runs.
        referenceCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        alignPanel.add(referenceCombo, java.awt.BorderLayout.CENTER);

        planeButton.setText("Select Plane");
        planeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                planeButtonActionPerformed(evt);
            }
        });
        alignPanel.add(planeButton, java.awt.BorderLayout.SOUTH);

        alignCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Vertical", "Horizontal" }));
        alignPanel.add(alignCombo, java.awt.BorderLayout.LINE_END);

        add(alignPanel, java.awt.BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents

    private void planeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_planeButtonActionPerformed
        // Every toggle, on or off, starts a fresh pick with no points.
        selectedPoints.clear();
        setupListeners(planeButton.isSelected());
    }//GEN-LAST:event_planeButtonActionPerformed

    @Override
    public void setVisible(boolean aFlag) {
        // Hiding removes the picking listener and layer; showing adds nothing, so picking resumes
        // only through planeButton.
        if (!aFlag) {
            setupListeners(aFlag);
        }
    }

    /**
     * Draws the picks as a green outline closed through the live cursor position, with a red dot
     * at the average of the picks and the cursor.
     */
    private class SelectionRenderer extends BeltezaRenderLayer {

        public SelectionRenderer() {
            super(4, true, false);
        }

        @Override
        public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
            if (!selectedPoints.isEmpty()) {
                try {
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                    gl.glPushMatrix();

                    // Translate the model coordinate system to the local reference point 
                    Vec4 start = selectedPoints.get(0);
                    // Drawing relative to the first pick and the eye keeps vertex values small, so
                    // the float glVertex3f calls lose little precision compared with raw world
                    // coordinates.
                    Vec4 offset = start.subtract3(eyePoint);
                    gl.glTranslated(offset.x, offset.y, offset.z);

                    // Depth testing and depth writes are off so the outline shows over the cloud's
                    // points.
                    gl.glDisable(GL.GL_DEPTH_TEST);
                    gl.glDepthMask(false);
                    // Outline of the selected points, closed through the cursor position
                    gl.glColor3f(0, 1, 0);
                    gl.glLineWidth(1);
                    gl.glBegin(GL2.GL_LINE_STRIP);
                    for (Vec4 v : selectedPoints) {
                        Vec4 v2 = v.subtract3(start);
                        gl.glVertex3f((float) v2.x, (float) v2.y, (float) v2.z);
                    }
                    Vec4 mv = LocationHelper.getCursorPositionAsVector().subtract3(start);
                    gl.glVertex3f((float) mv.x, (float) mv.y, (float) mv.z);
                    // Returning to the origin, which is the first pick, closes the loop; with two
                    // picks this draws the triangle p1, p2, cursor.
                    gl.glVertex3f(0, 0, 0);
                    gl.glEnd();
                    // Mark the centre of the outline
                    gl.glColor3f(1, 0, 0);
                    gl.glPointSize(5);
                    gl.glBegin(GL2.GL_POINTS);
                    Vec4 center = Vec4.ZERO;
                    for (Vec4 v : selectedPoints) {
                        center = center.add3(v);
                    }
                    center = center.add3(LocationHelper.getCursorPositionAsVector());
                    // The cursor counts as one more point, so with two picks the sum is divided by
                    // 3.
                    center = center.divide3(selectedPoints.size() + 1);
                    gl.glVertex3f((float) (center.x - start.x), (float) (center.y - start.y), (float) (center.z - start.z));
                    gl.glEnd();
                } finally {
                    // State is restored in finally so that a failure while drawing still leaves
                    // depth testing, the matrix stack and the colour as other layers expect.
                    gl.glEnable(GL.GL_DEPTH_TEST);
                    gl.glDepthMask(true);
                    gl.glPopMatrix();
                    gl.glColor3f(1, 1, 1);
                }
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox alignCombo;
    private javax.swing.JPanel alignPanel;
    private javax.swing.JToggleButton planeButton;
    private javax.swing.JComboBox referenceCombo;
    // End of variables declaration//GEN-END:variables
}
