/*
 * Registers the plane-shader editing tool. It builds the tool with a translated name and a 32×32
 * icon, owns one ShaderPanel, and shows that panel as the editor while the tool is active.
 */
package com.belteza.pointcloud_edit.shader;

import com.belteza.api.Language;
import com.belteza.api.data.BasicTool;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.pointcloud.PointCloudTool;

import java.awt.Image;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class ShaderTool extends BasicTool {      
    private final ShaderPanel shaderPanel;
    
    public ShaderTool(BundleContext context) {  
        super(Language.getTranslatedText("PointCloud_Edit", "shader"), new ImageIcon(ShaderTool.class.getClassLoader().getResource("icons/shader.png")), true, true);
	
        // Replaces the icon the superclass stored with a smoothly scaled 32×32 copy.
        Image img = ((ImageIcon)icon).getImage();  
        Image newimg = img.getScaledInstance(32, 32,  java.awt.Image.SCALE_SMOOTH);      
        icon = new ImageIcon(newimg);
        
        shaderPanel = new ShaderPanel();
    }    
    
    @Override
    public void setActive(boolean newValue){
        boolean oldValue  = active;
        active = newValue; 
        
        // Listeners hear of the change before the panel is shown or hidden.
        pcs.firePropertyChange("active", oldValue, newValue);
            
        LayoutHelper.setEditor(active, shaderPanel, this);
        // The snap tool is only turned on when the tool activates; deactivating leaves it as it
        // was.
        if(newValue) PointCloudTool.enableSnapTool(newValue);
    }   
    
    /**
     * Always true: this tool is exclusive.
     */
    public boolean isExclusive(){
        return true;
    }
}
