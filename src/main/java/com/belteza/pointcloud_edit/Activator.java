/*
 * Registers the point-cloud editing tools as OSGi ToolInterface services when the bundle starts,
 * then starts the shared point cloud tracker. Each tool is placed on the point-cloud toolbar
 * through the properties that Api.addToolbarComponent returns. Nothing happens in stand-alone
 * mode, and stopping the bundle undoes nothing.
 */
package com.belteza.pointcloud_edit;

import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.pointcloud_edit.align.AlignTool;
import com.belteza.pointcloud_edit.edit.PointEdit;
import com.belteza.pointcloud_edit.registration.PointCloudRegistrator;
import com.belteza.pointcloud_edit.shader.ShaderTool;
import com.belteza.pointcloud_edit.survey.PointSurvey;
import com.belteza.pointcloud_edit.vector.VectorTool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    /**
     * Key that this bundle's tools pass to Language.getTranslatedText to look up their translated
     * labels.
     */
    public static final String LANGUAGE_FILE_NAME = "PointCloud_Edit";
    
    @Override
    public void start(BundleContext context) throws Exception {
        // In stand-alone mode no tool is registered and no tracker is started, so
        // PointCloudTracker's list stays empty.
        if (!Api.isStandAlone()){
            //register the tool
            context.registerService(ToolInterface.class, new ShaderTool(context), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
            // The registration, survey and alignment tools exist only in professional installs;
            // the shader, vector and edit tools are registered either way.
            if (SystemSettings.isProfessional()){
                context.registerService(ToolInterface.class, new PointCloudRegistrator(context), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
                context.registerService(ToolInterface.class, new PointSurvey(context), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
                context.registerService(ToolInterface.class, new AlignTool(context), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
            }
            context.registerService(ToolInterface.class, new VectorTool(context), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
            context.registerService(ToolInterface.class, new PointEdit(context), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
            
            // Started after the tools; the tracker keeps itself in a static field, so the instance
            // is not held here.
            new PointCloudTracker(context);
        }
    }
    @Override
    public void stop(BundleContext context) throws Exception {
    }
    
}
