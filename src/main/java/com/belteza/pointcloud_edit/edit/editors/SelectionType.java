package com.belteza.pointcloud_edit.edit.editors;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.KDTreeGenerator;
import com.belteza.pointcloud_generator.PointBlob;
import com.belteza.pointcloud_generator.ProcessDetails;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;

/**
 * Base class for the selection types used to select and edit points.
 *
 */
public abstract class SelectionType {

    protected BundleContext context;
    // Limit on the number of points generated for a single patch.
    private static final long MAX_POINTS = 10000000;
    /**
     * Snapshots taken by startSelection. They stay null until it is first called.
     */
    protected double[] modelview;
    protected double[] projection;
    protected int[] viewport;
    private final Random random = new Random();
    /**
     * Static, so shared by every selection type.
     */
    protected static boolean clipping = false;
    private final BeltezaFileChooser pointCopyChooser = new BeltezaFileChooser(".vpc", SelectionType.class);

    /**
     * Called by a selection job.
     *
     * @param job The job to be processed.
     */
    protected void processPoints(SelectionJob job) {
    }

    /**
     * @return True if all processing is complete.
     */
    public abstract boolean processingComplete();

    /**
     * This immediately stores all the render settings used by the current frame
     * so they can be used for frame calcs.
     */
    public void startSelection() {
        // Copies keep later frames from changing the matrices used for this selection.
        modelview = Arrays.copyOf(RenderSettings.getModelViewMatrix(false), 16);
        projection = Arrays.copyOf(RenderSettings.getProjectionMatrix(), 16);
        viewport = Arrays.copyOf(RenderSettings.viewport, 4);
    }

    /**
     * Creates a patch of points on a surface thereby boosting the point count
     * according to unfilled patches. This is achieved by spacing the points
     * evenly within a square on the plane perpendicular to the patch normal.
     * The points accepted by containsPoint are added to a new point set that
     * is saved to a file.
     *
     */
    protected void patchPoints(SelectionJob job) {

        // The finally block resets the selection even when no points come back, the dialog is
        // cancelled or generation throws.
        try {
            PatchJobDetails patchDetails = generatePatchDetails();
            ArrayList<KPoint> points = generatePatchPointList(patchDetails, job);

            // Save the generated points to a file built by the KDTree code.
            if (!points.isEmpty()) {
                if (pointCopyChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                    File f = pointCopyChooser.getSelectedFile();
                    // The extension check ignores case. Otherwise ".vpc" is appended.
                    if (!f.getName().toLowerCase().endsWith(".vpc")) {
                        f = new File(f.getAbsolutePath() + ".vpc");
                    }
                    FileInterface[] files = new FileInterface[]{new PointBlob(points, false)};
                    ProcessDetails processDetails = new ProcessDetails();
                    processDetails.keepFileNames = false;
                    processDetails.outputName = f.getAbsolutePath();
                    KDTreeGenerator generator = new KDTreeGenerator(context, files, processDetails, true);
                    // run executes on the calling thread.
                    generator.run();
                }
            }
        } finally {
            resetSelection();
        }
    }

    protected void resetSelection() {
    }

    protected abstract PatchJobDetails generatePatchDetails();

    protected abstract boolean containsPoint(KPoint point);

    private ArrayList<KPoint> generatePatchPointList(PatchJobDetails patchDetails, SelectionJob job) {

        ArrayList<KPoint> points = new ArrayList<>();

        // The points are generated in the XY plane and rotated so that the
        // plane's normal matches the patch normal.
        Vec4 currentUp = new Vec4(0, 0, 1);
        Vec4 rotationAxis = patchDetails.normal.cross3(currentUp);
        Angle rotationAngle = patchDetails.normal.angleBetween3(currentUp);
        Matrix rotationMatrix = Matrix.fromAxisAngle(rotationAngle, rotationAxis);

        // Prevent too many points being filled.
        long pointCount = (long) ((patchDetails.radius * 2 / job.spacing));
        pointCount *= pointCount;
        if (pointCount > MAX_POINTS) {
            JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(),
                    Language.getTranslatedText("PointCloud_Edit", "reduce"), // NOI18N
                    Language.getTranslatedText("PointCloud_Edit", "warning"), JOptionPane.INFORMATION_MESSAGE, // NOI18N
                    Api.resizeIcon(new ImageIcon(getClass().getClassLoader().getResource("icons/pointedit.png")), 32));

            // Generate points and add them to the points list.
        } else {
            // Half-open range from -radius to radius. Repeated adding accumulates rounding error.
            for (double y = -patchDetails.radius; y < patchDetails.radius; y += job.spacing) {
                for (double z = -patchDetails.radius; z < patchDetails.radius; z += job.spacing) {
                    // The grid lies in the local XY plane. It is rotated to the patch normal and
                    // then moved to the centre.
                    Vec4 v = new Vec4(y, z, 0).
                            transformBy4(rotationMatrix.getInverse()).
                            add3(patchDetails.center);
                    KPoint p = new KPoint(v.x, v.y, v.z);
                    // Only accepted points are kept, so the result never exceeds the estimate.
                    if (containsPoint(p)) {
                        // Add point to list.
                        p.intensity = 127;
                        p.g = (byte) 127;

                        // Point jittering gives the illusion of more precision.
                        if (job.jitter) {

                            // Choose a random position within the spacing cube.
                            p.x += random.nextFloat() * job.spacing;
                            p.y += random.nextFloat() * job.spacing;
                            p.z += random.nextFloat() * job.spacing;
                        }
                        points.add(p);
                    }
                }
            }
        }

        return points;
    }
}
