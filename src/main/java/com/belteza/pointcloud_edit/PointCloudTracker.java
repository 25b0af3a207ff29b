/*
 * Keeps one static, process-wide list of the PointCloudObject services registered in OSGi and
 * signals listeners whenever that list changes. The constructor opens a ServiceTracker on every
 * DataObject service, and the adding and removal callbacks filter for point clouds, update the
 * list and fire an event. Callers read the list through getPointClouds and subscribe through
 * addPropertyChangeListener. Both work before the constructor runs, but the list stays empty until
 * then.
 */
package com.belteza.pointcloud_edit;

import com.belteza.api.data.DataObject;
import com.belteza.pointcloud.PointCloudObject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PointCloudTracker {

    /**
     * Copy-on-write, so a caller iterating the list, as AlignPanel.setup does, never sees it
     * change underneath while tracker callbacks add or remove entries.
     */
    private static final List<PointCloudObject> pointClouds = new CopyOnWriteArrayList<>();
    /**
     * Events carry an empty property name and the values false and true. Since those differ, every
     * change fires, and listeners use the event only as a signal to reread the list.
     */
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(pointClouds);
    private static ServiceTracker pointTracker;

    public PointCloudTracker(final BundleContext context) {

        pointTracker = new ServiceTracker(context, DataObject.class.getName(), new ServiceTrackerCustomizer() {
            @Override
            public Object addingService(ServiceReference sr) {
                DataObject object = (DataObject) context.getService(sr);
                if (object instanceof PointCloudObject) {
                    pointClouds.add((PointCloudObject) object);
                    pcs.firePropertyChange("", false, true);
                }
                // Every DataObject is returned, not just point clouds, so the tracker holds all of
                // them. removedService later runs for each one, and that is where the matching
                // ungetService happens.
                return object;
            }

            @Override
            public void modifiedService(ServiceReference sr, Object t) {
            }

            @Override
            public void removedService(ServiceReference sr, Object t) {
                DataObject object = (DataObject) t;
                if (object instanceof PointCloudObject) {
                    pointClouds.remove(object);
                    pcs.firePropertyChange("", false, true);
                }
                context.ungetService(sr);
            }
        });
        // Opening also delivers services that are already registered, so point clouds loaded
        // before this bundle started still reach the list.
        pointTracker.open();
    }

    public static void addPropertyChangeListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    /**
     * Returns the shared list itself, not a copy, so callers see later additions and removals.
     */
    public static List<PointCloudObject> getPointClouds() {
        return pointClouds;
    }
}
