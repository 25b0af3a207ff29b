/*
 * Turns three picked points into a plane slab and runs a selection or colour job on the points
 * inside it. setPoint collects points in rotation and computes their average as the center once
 * all three exist. processPoints starts one worker thread at a time, guarded by an atomic flag;
 * non-patch jobs pass a center, normal and two in-plane axes with half-lengths to the engine,
 * while patch jobs go through patchPoints. For patch jobs, generatePatchDetails builds the Plane
 * that containsPoint uses to test single points.
 */
package com.belteza.pointcloud_edit.edit.editors.plane;

import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_edit.edit.editors.PatchJobDetails;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;
import com.belteza.pointcloud_edit.edit.editors.SelectionType;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.WWMath;

import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleContext;

public class PlaneSelection extends SelectionType {
    /**
     * Points used for drawing; reset clears them, while processingPoints keeps the last picks for
     * the geometry.
     */
    private final Vec4 points[] = new Vec4[3];
    private final Vec4 processingPoints[] = new Vec4[3];
    private double width = 1.0;
    private double radius = 5.0;
    /**
     * Average of the three picked points, recomputed each time the third point arrives.
     */
    private Vec4 center = Vec4.ZERO;
    private int currentPoint = 0;
    /**
     * Assigned only in generatePatchDetails, so containsPoint relies on that having run first.
     */
    private Plane plane;
    /**
     * Starts true so the first processPoints call is accepted.
     */
    private final AtomicBoolean processingComplete = new AtomicBoolean(true);
    
    public PlaneSelection(BundleContext context) {
        this.context = context;
    }
    
    public Vec4[] getLocations() {
        return points;
    }
    
    public void setWidth(double width) {
        this.width = width;
    }
    
    public void setRadius(double radius) {
        this.radius = radius;
    }
    
    public void setPoint(Vec4 location) {
        points[currentPoint] = location;
        processingPoints[currentPoint] = location;
        // The index wraps after three; for example, picks (0,0,0), (3,0,0) and (0,3,0) give center
        // (1,1,0).
        currentPoint++;
        if (currentPoint == 3) {
            currentPoint = 0;
            double x = 0, y = 0, z = 0;
            for (Vec4 point: points) {
                x += point.x;
                y += point.y;
                z += point.z;
            }
            x /= 3;
            y /= 3;
            z /= 3;
            center = new Vec4(x, y, z);
        }
    }
    
    public void reset() {
        currentPoint = 0;
        for (int i = 0; i < 3; i++) {
            points[i] = null;
        }
    }
    
    @Override
    public boolean processingComplete() {
        return processingComplete.get();
    }

    @Override
    public void processPoints(SelectionJob job) {
        // A call made while a run is still in progress is ignored, not queued.
        if (processingComplete.get()) {
            processingComplete.set(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (job.type != SelectionJob.PATCH) {
                            if (job.type == SelectionJob.PAINT) {
                                XStreamEngineBridge.INSTANCE.activateColourProcess(new byte[]{(byte)job.colour[0],
                                    (byte)job.colour[1], (byte)job.colour[2]},
                                        job.paintIntensity, job.colour[3]);
                            } else if (job.type == SelectionJob.BRIGHTNESS) {
                                XStreamEngineBridge.INSTANCE.activateLuminanceProcess(job.brightness, true);
                            } else if (job.type == SelectionJob.CONTRAST) {
                                XStreamEngineBridge.INSTANCE.activateLuminanceProcess(job.contrast, false);
                            }
                            // Normal of the three processing points, used as the slab's thickness
                            // axis.
                            Vec4 up = WWMath.computeArrayNormal(processingPoints);
                            // First in-plane axis, pointing from the second pick to the first,
                            // scaled to unit length.
                            Vec4 v1 = processingPoints[0].subtract3(processingPoints[1]).normalize3();
                            // Crossing with the normal gives a second axis lying in the plane and
                            // perpendicular to the first.
                            Vec4 v2 = v1.cross3(up).normalize3();
                            // Packed as the center, then three groups of direction plus
                            // half-length: the normal with half the width and each in-plane axis
                            // with half the radius; width 1 and radius 5 give 0.5, 2.5 and 2.5.
                            double[] parameters = new double[15];
                            parameters[0] = center.x;
                            parameters[1] = center.y;
                            parameters[2] = center.z;
                            parameters[3] = up.x;
                            parameters[4] = up.y;
                            parameters[5] = up.z;
                            parameters[6] = width/2;
                            parameters[7] = v1.x;
                            parameters[8] = v1.y;
                            parameters[9] = v1.z;
                            parameters[10] = radius/2;
                            parameters[11] = v2.x;
                            parameters[12] = v2.y;
                            parameters[13] = v2.z;
                            parameters[14] = radius/2;
                            // Unselect jobs pass true as the first flag; job.invert is passed
                            // through unchanged.
                            XStreamEngineBridge.INSTANCE.selectPointsByVolume(parameters, 15, job.type == SelectionJob.UNSELECT, job.invert);
                        } else {
                            patchPoints(job);
                        }
                    } finally {
                        // The flag is reset in finally, so a failing job does not leave the
                        // selection stuck as busy.
                        processingComplete.set(true);
                    }
                }
            }).start();
        }
    }

    @Override
    protected boolean containsPoint(KPoint point) {
        Vec4 testVec = new Vec4(point.x, point.y, point.z);
        // A point passes only if it lies within half the radius of the center and within half the
        // width of the plane; with radius 5 and width 1 that is 2.5 from the center and 0.5 from
        // the plane.
        if (testVec.distanceToSquared3(center) <= (radius / 2) * (radius / 2)) {
            return (Math.abs(plane.distanceTo(testVec)) <= width/2);
        }
        return false;
    }

    @Override
    protected PatchJobDetails generatePatchDetails() {
        PatchJobDetails pjd = new PatchJobDetails();
        pjd.center = center;
        pjd.radius = (float)radius/2;
        pjd.normal = WWMath.computeArrayNormal(processingPoints);
        // Builds the plane from the current processing points, so containsPoint uses the same
        // triangle as the patch details.
        plane = new Plane(processingPoints[0], processingPoints[1], processingPoints[2]);
        return pjd;
    }
    
    private class Plane {
        private final Vec4 origin;
        private final Vec4 normal;

        /**
         * A plane constructed from three points.
         */
        public Plane(Vec4 v1, Vec4 v2, Vec4 v3) {
            this.origin = v1;
            Vec4 vec1 = v2.subtract3(v1);
            Vec4 vec2 = v3.subtract3(v1);
            this.normal = vec1.cross3(vec2);
        }
        
        public double distanceTo(Vec4 point) {
            // Projects the point onto the plane and measures the gap; for normal (0,0,2), origin
            // (0,0,0) and point (1,1,3), sn is -6, sd is 4, sb is -1.5, B is (1,1,0) and the
            // distance is 3.
            double sn = -normal.dot3(point.subtract3(this.origin));
            double sd = normal.dotSelf3();
            double sb = sn / sd;
            Vec4 B = point.add3(normal.multiply3(sb));
            return B.distanceTo3(point);
        }
    }
}
