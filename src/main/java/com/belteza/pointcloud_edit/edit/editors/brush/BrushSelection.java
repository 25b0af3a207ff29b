/*
 * Holds the brush centre and radius and applies the brush to the point engine as a sphere volume
 * selection. processPoints first sets up a colour or luminance process for paint, brightness and
 * contrast jobs. It then selects, or for unselect jobs unselects, the points within the sphere.
 * containsPoint performs the same sphere test in Java for a single point. updateMouseLocation must
 * run before processPoints, which reads the centre.
 */
package com.belteza.pointcloud_edit.edit.editors.brush;

import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_edit.edit.editors.PatchJobDetails;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;
import com.belteza.pointcloud_edit.edit.editors.SelectionType;

import gov.nasa.worldwind.geom.Vec4;

import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleContext;

public class BrushSelection extends SelectionType {

    private double radius = 0.5f;

    private Vec4 position;
    /**
     * Stays false only while processPoints runs, and a call that finds it false does nothing. The
     * finally block resets it even when an engine call throws.
     */
    private final AtomicBoolean processingComplete = new AtomicBoolean(true);

    public BrushSelection(double radius, BundleContext context) {
        this.radius = radius;
        this.context = context;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void updateMouseLocation(Vec4 mousePosition) {
        this.position = mousePosition;
    }

    public Vec4 getMouseLocation() {
        return position;
    }

    @Override
    public boolean processingComplete() {
        return this.processingComplete.get();
    }

    @Override
    public void processPoints(SelectionJob job) {
        if (this.processingComplete.get()) {
            this.processingComplete.set(false);

            try {
                // Patch jobs do nothing here.
                if (job.type != SelectionJob.PATCH) {
                    if (job.type == SelectionJob.PAINT) {
                        // Paint passes the RGB channels as bytes, with the paint intensity and the
                        // fourth colour entry as separate arguments.
                        XStreamEngineBridge.INSTANCE.activateColourProcess(new byte[]{(byte) job.colour[0], (byte) job.colour[1], (byte) job.colour[2]}, job.paintIntensity, job.colour[3]);
                    } else if (job.type == SelectionJob.BRIGHTNESS) {
                        XStreamEngineBridge.INSTANCE.activateLuminanceProcess(job.brightness, true);
                    } else if (job.type == SelectionJob.CONTRAST) {
                        XStreamEngineBridge.INSTANCE.activateLuminanceProcess(job.contrast, false);
                    }

                    // The sphere is passed as x, y, z and radius, with a count of 4. The third
                    // argument is true only for unselect jobs.
                    XStreamEngineBridge.INSTANCE.selectPointsByVolume(
                            new double[]{this.position.x, this.position.y, this.position.z, this.radius}, 4, (job.type == SelectionJob.UNSELECT), false);

                    LayoutHelper.forceRedraw();

                }
            } finally {
                this.processingComplete.set(true);
            }
        }
    }

    @Override
    protected boolean containsPoint(KPoint point) {
        // Compares squared distances to skip a square root. A point at (3,4,0) with centre (0,0,0)
        // and radius 5 gives 25 ≤ 25, so points on the boundary count as inside.
        return new Vec4(point.x, point.y, point.z).distanceToSquared3(this.position) <= (this.radius * this.radius);
    }

    @Override
    protected PatchJobDetails generatePatchDetails() {
        return null;
    }

}
