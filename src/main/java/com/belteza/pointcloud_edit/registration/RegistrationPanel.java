/*
 * Provides the side panel that lines up a movable data object or point cloud with surrounding
 * geometry, either coarsely from up to three clicked point pairs or automatically by repeated
 * closest-point refinement. On the coarse tab, shift-clicks fill two point lists that the inner
 * render layer draws and the register button turns into one translation plus rotation. On the
 * automated tab, the refine button picks a cloud, the next click gives the search centre, and a
 * worker thread alternates point gathering with IterativeClosestPoint steps. Both paths end in
 * doRegistration, which applies the offset and rotation to the object. The mouse listener for
 * picking is attached only while the panel is visible, so setVisible must be called for clicks to
 * register.
 */
package com.belteza.pointcloud_edit.registration;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.history.DataObjectHistoryImpl;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_edit.PointCloudTracker;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class RegistrationPanel extends javax.swing.JPanel {
    /**
     * Shift-click picker for the coarse tab; attached and detached by setVisible.
     */
    private final MouseAdapter ma;
    /**
     * One-shot listener added by the refine button and removed again at the start of doRefine, so
     * only the first click after choosing a cloud sets the refinement centre.
     */
    private final MouseAdapter refineAdapter;
    /**
     * Set and cleared by the worker thread in doRefine; while true, the refine button stops the
     * run instead of starting a new one.
     */
    private boolean refineRunning = false;
    /**
     * World position of the click that started refinement; every gather step selects points within
     * the search radius of this point.
     */
    private Vec4 refinePosition;
    /**
     * Read by the worker at each iteration; set by the refine button to stop a run, or by the
     * worker itself when no reference points were found.
     */
    private boolean stopRefine = false;
    private final ImageIcon icon;

    private final BundleContext context;

    /**
     * Layer added to the world window in the constructor; doRefine hands it the current reference
     * and registered point sets after each iteration.
     */
    private final RegistrationVisualiser visualiser = new RegistrationVisualiser();
    /**
     * Enabled clouds found when refine is pressed, minus the cloud being registered, so it ends up
     * holding only the clouds that supply reference points.
     */
    private final ArrayList<PointCloudObject> enabledPointClouds = new ArrayList<>();

    /**
     * Create a new registration panel
     */
    public RegistrationPanel(BundleContext context, ImageIcon icon) {
        // initComponents must run first because it creates every widget the translated titles
        // below are written into.
        initComponents();
        // Registers the layer that draws the picked points; it reads registerPoints and
        // referencePoints on every frame.
        RenderSettings.addRenderLayer(registrationLayer);
        Api.getWorldWindow().getModel().getLayers().add(visualiser);
        this.registerTabPanel.setTitleAt(0, Language.getTranslatedText("PointCloud_Edit", "automated"));
        this.registerTabPanel.setTitleAt(1, Language.getTranslatedText("PointCloud_Edit", "coarse"));
        ((TitledBorder) this.reportPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "report"));
        this.radiusLabel.setText(Language.getTranslatedText("PointCloud_Edit", "search_radius") + " (m):");
        this.subsampleLabel.setText(Language.getTranslatedText("PointCloud_Edit", "subsample") + ":");
        this.iterationLabel.setText(Language.getTranslatedText("PointCloud_Edit", "iterations") + ":");
        this.errorLabel.setText(Language.getTranslatedText("PointCloud_Edit", "error_target") + " (cm):");
        this.objectPointsButton.setText(Language.getTranslatedText("PointCloud_Edit", "select_object"));
        ((TitledBorder) this.registerPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "register_point"));
        this.computeRegistration.setText(Language.getTranslatedText("PointCloud_Edit", "register"));
        this.resetButton.setText(Language.getTranslatedText("PointCloud_Edit", "clear"));
        this.refineButton.setText(Language.getTranslatedText("PointCloud_Edit", "process"));
        this.context = context;
        this.icon = icon;
        this.reportPanel.setVisible(true);

        // Switching tabs discards any picked points so pairs from one mode never carry into the
        // other.
        this.registerTabPanel.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                registerPoints.clear();
                referencePoints.clear();
            }
        });

        ma = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A click already consumed by another listener is ignored, and this one consumes
                // its own clicks so later listeners do not act on them.
                if (!e.isConsumed()) {
                    if (SwingUtilities.isLeftMouseButton(e) && e.isShiftDown()) {
                        if (registerTabPanel.getSelectedIndex() == 1) {
                            e.consume();
                            // At most three points go into each list; with the object toggle on,
                            // clicks fill the object list, otherwise the reference list, so the
                            // lists pair up by index (first with first, and so on).
                            if (objectPointsButton.isSelected() && registerPoints.size() < 3) {
                                registerPoints.add(LocationHelper.getCursorPositionAsVector());
                            } else if (referencePoints.size() < 3) {
                                referencePoints.add(LocationHelper.getCursorPositionAsVector());
                            }
                            // Register needs at least one point in each list, since
                            // computeRegistration reads index 0 of both.
                            computeRegistration.setEnabled(registerPoints.size() > 0 && referencePoints.size() > 0);
                        }
                    }
                }
            }

        };

        refineAdapter = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Spinner values are unboxed by cast, matching the Double and Integer models set
                // in initComponents.
                super.mouseClicked(e);
                refinePosition = LocationHelper.getCursorPositionAsVector();
                LayoutHelper.forceRedraw();
                doRefine((Integer) iterationsSpinner.getValue(), (Double) radiusSpinner.getValue(), (Integer) sampleSpinner.getValue(), (Double) errorSpinner.getValue());
                refineButton.setText(Language.getTranslatedText("PointCloud_Edit", "stop"));
            }

        };

        this.registerTabPanel.setTabPlacement(JTabbedPane.TOP);
    }

    /**
     * Empties both pick lists, disables Register and redraws so the markers disappear at once.
     */
    private void resetCoarseRegistration() {
        this.registerPoints.clear();
        this.referencePoints.clear();
        this.computeRegistration.setEnabled(false);
        LayoutHelper.forceRedraw();
    }

    /**
     * Fills the combo with every registered DataObject service that can be moved, have its
     * position edited and be rotated, replacing the designer's placeholder items. Each service
     * reference is released with ungetService right after its flags are read. Any exception is
     * logged rather than thrown, leaving the combo with whatever was added before the failure.
     */
    public void setup() {
        this.registerCombo.removeAllItems();
        resetCoarseRegistration();
        try {
            ServiceReference[] sobjects = context.getAllServiceReferences(DataObject.class.getName(), null);
            List<DataObject> tempObjects = new ArrayList<>();
            if (sobjects != null) {
                for (ServiceReference reference : sobjects) {
                    final DataObject dobj = (DataObject) context.getService(reference);
                    if (dobj.isMovable() && dobj.isPositionEditable() && dobj.isRotatable()) {
                        tempObjects.add(dobj);
                    }
                    context.ungetService(reference);
                }
            }
            for (final DataObject object : tempObjects) {
                this.registerCombo.addItem(object);
            }
            if (this.registerCombo.getItemCount() > 1) {
                this.registerCombo.setSelectedIndex(0);
            }
        } catch (Exception e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }

    /**
     * Draws the picked points as 10-pixel markers, object points in red and reference points in
     * blue, each labelled with its 1-based position in its list.
     */
    private class RegistrationRenderLayer extends BeltezaRenderLayer {

        public RegistrationRenderLayer() {
            super(4, true, false);
        }

        /**
         * Depth testing is off so markers show through the surface they were picked on; the
         * finally block restores point size, white colour and depth testing even if drawing
         * throws.
         */
        @Override
        public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
            try {
                gl.glDisable(GL.GL_DEPTH_TEST);
                gl.glPointSize(10.0f);
                int counter = 1;
                gl.glColor4f(1, 0, 0, 1);
                gl.glBegin(GL.GL_POINTS);
                for (Vec4 v : registerPoints) {
                    // Vertices are sent relative to the eye point, so coordinates stay small near
                    // the camera.
                    gl.glVertex3d(v.x - eyePoint.x, v.y - eyePoint.y, v.z - eyePoint.z);
                    GLUtil.renderText(gl, "" + counter, LocationHelper.project(v), SystemSettings.getBackColor(), SystemSettings.getFontColour(), Float.MAX_VALUE, true);
                    counter++;
                }
                gl.glEnd();

                counter = 1;
                gl.glColor4f(0, 0, 1, 1);
                gl.glBegin(GL.GL_POINTS);
                for (Vec4 v : referencePoints) {
                    gl.glVertex3d(v.x - eyePoint.x, v.y - eyePoint.y, v.z - eyePoint.z);
                    GLUtil.renderText(gl, "" + counter, LocationHelper.project(v), SystemSettings.getBackColor(), SystemSettings.getFontColour(), Float.MAX_VALUE, true);
                    counter++;
                }
                gl.glEnd();
            } finally {
                gl.glPointSize(1.0f);
                gl.glColor3f(1, 1, 1);
                gl.glEnable(GL.GL_DEPTH_TEST);
            }
        }
    }

    /**
     * Declared as a field initializer, so it already exists when the constructor hands it to
     * RenderSettings.
     */
    private final RegistrationRenderLayer registrationLayer = new RegistrationRenderLayer();
    private PointCloudObject regCloud;

    /**
     * Blue-marked reference positions, at most three, picked on the target surface.
     */
    private final List<Vec4> referencePoints = new ArrayList<>();
    /**
     * Red-marked positions on the object to be moved, at most three, paired by index with
     * referencePoints.
     */
    private final List<Vec4> registerPoints = new ArrayList<>();

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds the two-tab layout: the automated tab uses a 10-row grid (four label and spinner
        // pairs make 8 rows, plus the refine button and progress bar), and the coarse tab uses a
        // 4-row grid of combo, toggle, Register and Clear.
        registerTabPanel = new JTabbedPane();
        icpPanel = new JPanel();
        radiusLabel = new JLabel();
        radiusSpinner = new JSpinner();
        subsampleLabel = new JLabel();
        sampleSpinner = new JSpinner();
        iterationLabel = new JLabel();
        iterationsSpinner = new JSpinner();
        errorLabel = new JLabel();
        errorSpinner = new JSpinner();
        refineButton = new JButton();
        refineProgress = new JProgressBar();
        jPanel3 = new JPanel();
        buttonPanel = new JPanel();
        registerPanel = new JPanel();
        registerCombo = new JComboBox<>();
        objectPointsButton = new JToggleButton();
        computeRegistration = new JButton();
        resetButton = new JButton();
        reportPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        reportArea = new JTextArea();

        setMinimumSize(new Dimension(250, 650));
        setPreferredSize(new Dimension(250, 650));
        setLayout(new BorderLayout());

        registerTabPanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                registerTabPanelStateChanged(evt);
            }
        });

        icpPanel.setLayout(new GridLayout(10, 0, 5, 0));

        radiusLabel.setText("Search Radius (m):");
        icpPanel.add(radiusLabel);

        // Search radius starts at 2.0 m, with a minimum of 0.1 m, no upper limit and steps of 1.0
        // m.
        radiusSpinner.setModel(new SpinnerNumberModel(Double.valueOf(2.0d), Double.valueOf(0.1d), null, Double.valueOf(1.0d)));
        icpPanel.add(radiusSpinner);

        subsampleLabel.setText("Subsample (No. of Points):");
        icpPanel.add(subsampleLabel);

        // Subsample is the most points read per gather; it starts at 10000, has a minimum of 1 and
        // no upper limit, and also sizes the buffers in doRefine.
        sampleSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(10000), Integer.valueOf(1), null, Integer.valueOf(1000)));
        icpPanel.add(sampleSpinner);

        iterationLabel.setText("Max Iterations:");
        icpPanel.add(iterationLabel);

        // Iterations range from 1 to 10000 and also set the progress bar maximum.
        iterationsSpinner.setModel(new SpinnerNumberModel(100, 1, 10000, 1));
        icpPanel.add(iterationsSpinner);

        errorLabel.setText("Target Error (cm):");
        icpPanel.add(errorLabel);

        // Target error is compared in centimetres against the ICP error scaled by 100.
        errorSpinner.setModel(new SpinnerNumberModel(0.1d, 0.001d, 100d, 0.1d));
        icpPanel.add(errorSpinner);

        refineButton.setText("Refine");
        refineButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refineButtonActionPerformed(evt);
            }
        });
        icpPanel.add(refineButton);
        icpPanel.add(refineProgress);

        registerTabPanel.addTab("Automated", icpPanel);

        jPanel3.setLayout(new BorderLayout());

        buttonPanel.setLayout(new GridLayout(4, 0, 5, 5));

        registerPanel.setBorder(BorderFactory.createTitledBorder("Register Point Cloud"));
        registerPanel.setLayout(new BorderLayout());

        // Placeholder entries; setup removes them and lists the movable data objects.
        registerCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        registerPanel.add(registerCombo, BorderLayout.CENTER);

        buttonPanel.add(registerPanel);

        objectPointsButton.setText("Select Object Points");
        buttonPanel.add(objectPointsButton);

        computeRegistration.setText("Register");
        computeRegistration.setEnabled(false);
        computeRegistration.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                computeRegistrationActionPerformed(evt);
            }
        });
        buttonPanel.add(computeRegistration);

        resetButton.setText("Clear Selected Points");
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                resetButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(resetButton);

        jPanel3.add(buttonPanel, BorderLayout.NORTH);

        registerTabPanel.addTab("Coarse", jPanel3);

        add(registerTabPanel, BorderLayout.NORTH);

        reportPanel.setBorder(BorderFactory.createTitledBorder("Registration Report"));
        reportPanel.setLayout(new BorderLayout());

        reportArea.setColumns(20);
        reportArea.setLineWrap(true);
        reportArea.setRows(5);
        jScrollPane1.setViewportView(reportArea);

        reportPanel.add(jScrollPane1, BorderLayout.CENTER);

        add(reportPanel, BorderLayout.CENTER);

    }// </editor-fold>//GEN-END:initComponents

    private void resetButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_resetButtonActionPerformed
        this.resetCoarseRegistration();
    }//GEN-LAST:event_resetButtonActionPerformed

    /**
     * Builds the object's move from the picked pairs. With two or more pairs, it rotates the
     * object's first-to-second direction onto the reference one, then spins about that line to
     * bring the third point closest to its reference; with fewer pairs it only translates. For
     * example, one pair with reference (10,0,0) and object point (7,0,0) moves the object by
     * (3,0,0) with no rotation.
     */
    private void computeRegistrationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_computeRegistrationActionPerformed
        if (!this.referencePoints.isEmpty() && !this.registerPoints.isEmpty()) {
            DataObject regObject = (DataObject) registerCombo.getSelectedItem();
            // First compute how to move the object so it is near the surface where the reference points are
            final Vec4 refPoint1 = this.referencePoints.get(0).add3(Vec4.ZERO);
            Vec4 refPoint2 = null;
            Vec4 refPoint3 = null;
            Vec4 regPoint1 = this.registerPoints.get(0).add3(Vec4.ZERO);
            Vec4 regPoint2 = null;
            Vec4 regPoint3 = null;
            if (this.referencePoints.size() > 1) {
                refPoint2 = this.referencePoints.get(1).add3(Vec4.ZERO);
            }
            if (this.referencePoints.size() > 2) {
                refPoint3 = this.referencePoints.get(2).add3(Vec4.ZERO);
            }
            if (this.registerPoints.size() > 1) {
                regPoint2 = this.registerPoints.get(1).add3(Vec4.ZERO);
            }
            if (this.registerPoints.size() > 2) {
                regPoint3 = this.registerPoints.get(2).add3(Vec4.ZERO);
            }
            if (this.referencePoints.size() >= 2 && this.registerPoints.size() >= 2) {
                // The cross product of the two point-to-point directions is perpendicular to both,
                // so rotating about it turns one direction onto the other.
                Vec4 rotation1Axis = refPoint1.subtract3(refPoint2).cross3(regPoint1.subtract3(regPoint2));
                if (rotation1Axis.getLength3() == 0) {
                    // the object points run along or against the reference points: any axis across them turns one onto the other
                    rotation1Axis = refPoint1.subtract3(refPoint2).perpendicularVectors()[0];
                }
                // q1 turns the object's first-to-second direction onto the reference one by the
                // angle between them.
                Angle rotation1Angle = refPoint1.subtract3(refPoint2).angleBetween3(regPoint1.subtract3(regPoint2));
                final Quaternion q1 = Quaternion.fromAxisAngle(rotation1Angle, rotation1Axis);
                // Moves the object's second point the way q1 moves it, about the first point, so
                // the next axis follows the turned direction.
                regPoint2 = regPoint2.subtract3(regPoint1).transformBy3(q1.getInverse()).add3(regPoint1); // after rotating regPoint2 we reposition it at regPoint1
                // Now rotate on the second axis, hopefully coming up with the best fit for 3 point registration
                Vec4 rotation2Axis = regPoint2.subtract3(regPoint1);
                double angle = 0;
                double error = Double.MAX_VALUE;
                // Brute-force search over about 36,000 angles at 0.01 degree steps; it keeps the
                // angle whose moved third object point lands closest to the third reference point.
                for (double i = 0; i < 360; i += 0.01d) {
                    Angle rotation2Angle = Angle.fromDegrees(i);
                    Quaternion q2 = Quaternion.fromAxisAngle(rotation2Angle, rotation2Axis);
                    Quaternion resultQuaternion = q1.multiply(q2);
                    // Each trial rotates the object's first point about the object's location,
                    // then translates it onto the first reference point, and applies the same move
                    // to the third point.
                    regPoint1 = this.registerPoints.get(0).subtract3(regObject.getLocationAsVec4()).transformBy3(resultQuaternion.getInverse()).add3(regObject.getLocationAsVec4());
                    Vec4 offset = refPoint1.subtract3(regPoint1);
                    // Without a third pair there is nothing to fit, so the loop exits on its first
                    // pass and the spin angle stays at 0.
                    if (regPoint3 == null || refPoint3 == null) {
                        break;
                    }
                    regPoint3 = this.registerPoints.get(2).subtract3(regObject.getLocationAsVec4()).transformBy3(resultQuaternion.getInverse()).add3(regObject.getLocationAsVec4()).add3(offset);
                    double distance = regPoint3.distanceTo3(refPoint3);
                    if (distance < error) {
                        error = distance;
                        angle = i;
                    }
                }
                Quaternion q2 = Quaternion.fromAxisAngle(Angle.fromDegrees(angle), rotation2Axis);
                Quaternion resultQuaternion = q1.multiply(q2);
                // Recomputes the translation for the chosen angle so the rotated first object
                // point lands exactly on the first reference point.
                regPoint1 = this.registerPoints.get(0).subtract3(regObject.getLocationAsVec4()).transformBy3(resultQuaternion.getInverse()).add3(regObject.getLocationAsVec4());
                Vec4 offset = refPoint1.subtract3(regPoint1);
                // The snapshot is taken before doRegistration, which switches history tracking off
                // while it moves the object.
                regObject.historySnapshot();
                doRegistration(regObject, offset, resultQuaternion.getInverse());
            } else {
                regObject.historySnapshot();
                doRegistration(regObject, refPoint1.subtract3(regPoint1), Quaternion.IDENTITY);
                System.out.println(refPoint1.subtract3(regPoint1));
            }
            resetCoarseRegistration();
        }
    }//GEN-LAST:event_computeRegistrationActionPerformed

    /**
     * Adds the offset to the object's location, then multiplies the given rotation in front of its
     * current rotation. For globe-corrected objects, the surface tilt is taken out of the current
     * rotation first; it is built from the angle between the z axis and the new location, so the
     * location must be set before this is computed. Peer notification and history tracking are
     * switched off between the first setter and the last.
     */
    private void doRegistration(final DataObject object, final Vec4 registrationOffset, final Quaternion registrationQ) {
        object.enableHistoryTracking(false);
        object.setNotifySelectedPeers(false);
        object.setLocationAsVec4(object.getLocationAsVec4().add3(registrationOffset));
        // Multiplying by the identity gives a separate quaternion to compose with, leaving the
        // object's own value as it is.
        Quaternion currentRotation = object.getRotationQuaternion().multiply(Quaternion.IDENTITY);
        if (LocationHelper.isOnGlobe(object.getLocationAsVec4()) && object.getCorrectForEarth()) {
            Quaternion quaternion = Quaternion.fromAxisAngle(object.getLocationAsVec4().angleBetween3(new Vec4(0, 0, 1)), new Vec4(0, 0, 1).cross3(object.getLocationAsVec4()));
            currentRotation = currentRotation.multiply(quaternion.getInverse());
        }
        object.setRotationQuaternion(registrationQ.multiply(currentRotation));
        object.setNotifySelectedPeers(true);
        object.enableHistoryTracking(true);
        LayoutHelper.forceRedraw();
    }

    /**
     * While refinement runs this only sets the stop flag. Otherwise, once the user chooses one of
     * at least two enabled clouds, that cloud is hidden and taken out of the reference list, and
     * the next world click starts doRefine. With fewer than two enabled clouds, or if the dialog
     * is cancelled, nothing starts.
     */
    private void refineButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_refineButtonActionPerformed
        if (this.refineRunning) {
            this.stopRefine = true;
        } else {
            this.enabledPointClouds.clear();
            for (PointCloudObject pco : PointCloudTracker.getPointClouds()) {
                if (pco.isEnabled()) {
                    this.enabledPointClouds.add(pco);
                }
            }
            if (this.enabledPointClouds.size() > 1) {
                this.regCloud = (PointCloudObject) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("PointCloud_Edit", "select_cloud") + ":", Language.getTranslatedText("PointCloud_Edit", "point_clouds"), JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(this.icon, 32), this.enabledPointClouds.toArray(new PointCloudObject[this.enabledPointClouds.size()]), this.enabledPointClouds.get(0));
                if (this.regCloud != null) {
                    this.regCloud.setEnabled(false); // Hide the cloud to be registered
                    LayoutHelper.forceRedraw();
                    RenderSettings.addMouseListener(this.refineAdapter);
                    this.enabledPointClouds.remove(this.regCloud);
                }
            }
        }
    }//GEN-LAST:event_refineButtonActionPerformed

    /**
     * Flip the report panel out of the way when the coarse registration tab is selected
     */
    private void registerTabPanelStateChanged(ChangeEvent evt) {//GEN-FIRST:event_registerTabPanelStateChanged
        // The report is shown only on the automated tab (index 0), where doRefine writes to it.
        this.reportPanel.setVisible(this.registerTabPanel.getSelectedIndex() == 0);
    }//GEN-LAST:event_registerTabPanelStateChanged

    /**
     * Runs ICP on a background thread around refinePosition. Points from the other enabled clouds
     * are gathered once as the fixed reference. In each iteration the cloud being registered is
     * gathered alone, aligned by one ICP step through doRegistration and reported, until the
     * iteration count is reached, the error falls below the target, the user stops the run, or a
     * gather comes back empty.
     */
    private void doRefine(final int iterations, final double searchRadius, final int subsample, final double errorThreshold) {
        // Removing the one-shot listener first means later clicks do not start a second run.
        RenderSettings.removeMouseListener(this.refineAdapter);
        this.regCloud.setEnabled(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                double error = Double.MAX_VALUE;
                refineButton.setText(Language.getTranslatedText("PointCloud_Edit", "stop"));
                stopRefine = false;
                refineRunning = true;
                refineProgress.setMinimum(0);
                refineProgress.setMaximum(iterations);
                refineProgress.setValue(1);
                int totalIterations = 0;
                reportArea.setText("");
                IterativeClosestPoint icp = new IterativeClosestPoint();
                long start = System.currentTimeMillis();
                DecimalFormat df = new DecimalFormat("0.0000");
                List<KPoint> refPoints = new ArrayList<>();
                List<KPoint> regPoints = new ArrayList<>();
                // One history entry covers the whole run, since per-step changes are made with
                // tracking off.
                HistoryTracker.addToHistory(new DataObjectHistoryImpl(regCloud));
                regCloud.enableHistoryTracking(false);
                // The buffers are sized per point for subsample points; only the three position
                // values per point are read.
                double[] positions = new double[subsample * 3];
                byte[] colours = new byte[subsample * 5];
                float[] gaussian = new float[subsample * 56];
                // Gather the reference points with the cloud to be registered hidden
                regCloud.setEnabled(false);
                System.out.println(refinePosition + " " + subsample);
                XStreamEngineBridge.INSTANCE.clearSelectedPoints();
                // The selection is a sphere given as centre x, y, z and radius, matched by the
                // array length of 4.
                XStreamEngineBridge.INSTANCE.selectPointsByVolume(new double[] {refinePosition.x, refinePosition.y, refinePosition.z, searchRadius}, 4,
                        false, false);
                XStreamEngineBridge.INSTANCE.getSelectedPoints(positions, colours, gaussian, 0, subsample);
                // The bridge may report more selected points than fit in the buffer, so the count
                // is capped at subsample.
                long count = Math.min(XStreamEngineBridge.INSTANCE.getSelectedPointsCount(), subsample);
                XStreamEngineBridge.INSTANCE.clearSelectedPoints();
                System.out.println(count);
                for (int i = 0; i < count; i++) {
                    KPoint p = new KPoint(positions[i * 3 + 0], positions[i * 3 + 1], positions[i * 3 + 2]);
                    refPoints.add(p);
                }
                // With no reference points the loop still gathers once and then breaks, so the run
                // ends with zero iterations reported.
                if (refPoints.isEmpty()) {
                    stopRefine = true;
                }
                // The cloud location is read once, before any move, and both point sets are
                // shifted by it so ICP works in one small-valued local frame for the whole run.
                Vec4 center = regCloud.getLocationAsVec4();
                for (KPoint point : refPoints) {
                    point.x -= center.x;
                    point.y -= center.y;
                    point.z -= center.z;
                }
                // Retrieve the new points as we go
                for (int i = 0; i < iterations; i++) {
                    // Each gather hides every reference cloud and shows only the cloud being
                    // registered, then restores them, so the volume selection picks up only that
                    // cloud's points at its latest position.
                    for (PointCloudObject pco : enabledPointClouds) {
                        pco.setEnabled(false);
                    }
                    regCloud.setEnabled(true);
                    XStreamEngineBridge.INSTANCE.clearSelectedPoints();
                    XStreamEngineBridge.INSTANCE.selectPointsByVolume(new double[] {refinePosition.x, refinePosition.y, refinePosition.z, searchRadius}, 4,
                            false, false);
                    XStreamEngineBridge.INSTANCE.getSelectedPoints(positions, colours, gaussian, 0, subsample);
                    count = Math.min(XStreamEngineBridge.INSTANCE.getSelectedPointsCount(), subsample);
                    XStreamEngineBridge.INSTANCE.clearSelectedPoints();
                    System.out.println(count);
                    regPoints.clear();
                    for (int t = 0; t < count; t++) {
                        KPoint p = new KPoint(positions[t * 3 + 0] - center.x, positions[t * 3 + 1] - center.y, positions[t * 3 + 2] - center.z);
                        regPoints.add(p);
                    }
                    for (PointCloudObject pco : enabledPointClouds) {
                        pco.setEnabled(true);
                    }
                    if (stopRefine || regPoints.isEmpty()) {
                        break;
                    }
                    // ICP error is scaled by 100 to match the centimetre target; for example
                    // 0.0008 becomes 0.08, below the default 0.1 target, which ends the run.
                    error = icp.process(refPoints, regPoints) * 100;
                    // Applies this step's translation and rotation to the cloud at once, so the
                    // next gather sees it in its new place.
                    doRegistration(regCloud, icp.getTranslation(), icp.getRotation());
                    visualiser.setPoints(refPoints, regPoints, center);
                    LayoutHelper.forceRedraw();
                    // Progress updates are posted to the Swing event thread; on convergence the
                    // bar jumps straight to its maximum.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            refineProgress.setValue(refineProgress.getValue() + 1);
                        }
                    });
                    totalIterations++;
                    reportArea.append(Language.getTranslatedText("PointCloud_Edit", "iteration") + " (" + totalIterations + ") " + Language.getTranslatedText("PointCloud_Edit", "error") + ": " + df.format(error) + "cm\n");
                    if (error < errorThreshold) {
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                refineProgress.setValue(refineProgress.getMaximum());
                            }
                        });
                        break;
                    }
                }
                // Clears the running flag so the button starts a new run again, then appends
                // totals to the report.
                refineButton.setText(Language.getTranslatedText("PointCloud_Edit", "process"));
                refineRunning = false;
                long end = System.currentTimeMillis();
                reportArea.append("\n");
                reportArea.append(Language.getTranslatedText("PointCloud_Edit", "total_iterations") + ": " + totalIterations + "\n");
                reportArea.append(Language.getTranslatedText("PointCloud_Edit", "error") + ": " + df.format(error) + "cm\n\n");
                // Elapsed time uses integer division, so 2500 ms is shown as 2 seconds.
                reportArea.append(Language.getTranslatedText("PointCloud_Edit", "time_taken") + " (s): " + (end - start) / 1000);
                regCloud.enableHistoryTracking(true);
            }
        }).start();
    }

    @Override
    public void setVisible(boolean aFlag) {
        // The coarse-tab picker listens only while the panel is shown, so shift-clicks elsewhere
        // in the application are not captured.
        super.setVisible(aFlag);
        if (aFlag) {
            RenderSettings.addMouseListener(this.ma);
        } else {
            RenderSettings.removeMouseListener(this.ma);
        }
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel buttonPanel;
    private JButton computeRegistration;
    private JLabel errorLabel;
    private JSpinner errorSpinner;
    private JPanel icpPanel;
    private JLabel iterationLabel;
    private JSpinner iterationsSpinner;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JToggleButton objectPointsButton;
    private JLabel radiusLabel;
    private JSpinner radiusSpinner;
    private JButton refineButton;
    private JProgressBar refineProgress;
    private JComboBox registerCombo;
    private JPanel registerPanel;
    private JTabbedPane registerTabPanel;
    private JTextArea reportArea;
    private JPanel reportPanel;
    private JButton resetButton;
    private JSpinner sampleSpinner;
    private JLabel subsampleLabel;
    // End of variables declaration//GEN-END:variables
}
