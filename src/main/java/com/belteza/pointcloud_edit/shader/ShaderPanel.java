/*
 * Lets the user edit the global plane-shader settings kept in PlaneShader's static fields: on/off,
 * blend, three colours, colour mode, range, offset, repeat mode, plane normal and a point on the
 * plane. Sync runs both ways. updateShader copies every control into PlaneShader, then redraws and
 * calls updateAnimatorFrame. readFromShader posts the reverse copy to the event thread and raises
 * the ignore flag, so the control listeners it triggers do not write back. Coordinate-system
 * changes, animator changes, the view-direction button, mouse tracking and click-picking all
 * change PlaneShader first, then call readFromShader.
 */
package com.belteza.pointcloud_edit.shader;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.rendering.PlaneShader;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class ShaderPanel extends javax.swing.JPanel {
    /**
     * True only while readFromShader is pushing values into the controls. Each setter there fires
     * a listener that calls updateShader, which reads all controls at once. Without this flag
     * those calls would copy a mix of new and old control values back into PlaneShader.
     */
    private boolean ignore = false;
    
    /** Creates new form ShaderPanel */
    public ShaderPanel() {
        // Must run first: every statement below uses components that initComponents creates.
        initComponents();
        
        // A change of coordinate system only changes how the centre is shown (ECEF values or
        // converted values), so the spinners are refilled from PlaneShader.
        SystemCoordinates.addCoordinateListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                readFromShader();
            }
        });
                
        // Icons are loaded through ShaderTool's class loader, so the resource paths resolve
        // against that bundle's resources.
        normalButton.setIcon(Api.resizeIcon(new javax.swing.ImageIcon(ShaderTool.class.getClassLoader().getResource("icons/shader_normal.png"))));
        centerToggleButton.setIcon(Api.resizeIcon(new javax.swing.ImageIcon(ShaderTool.class.getClassLoader().getResource("icons/shader_target.png"))));
        mouseToggleButton.setIcon(Api.resizeIcon(new javax.swing.ImageIcon(ShaderTool.class.getClassLoader().getResource("icons/shader_mouse.png"))));
        enableToggleButton.setIcon(Api.resizeIcon(new javax.swing.ImageIcon(ShaderTool.class.getClassLoader().getResource("icons/shader_enable.png"))));
        
        // Clears the form's English items so translated ones can replace them. The item listeners
        // are attached later, so this causes no updateShader call. The order of the items added
        // below matters, because the selected index is what gets stored in PlaneShader.
        colourCombo.removeAllItems();
        repeatCombo.removeAllItems();
        
        normalButton.setToolTipText(Language.getTranslatedText("PointCloud_Edit", "direction"));        
        enableToggleButton.setToolTipText(Language.getTranslatedText("PointCloud_Edit", "enable"));
        centerToggleButton.setToolTipText(Language.getTranslatedText("PointCloud_Edit", "select_plane"));
        mouseToggleButton.setToolTipText(Language.getTranslatedText("PointCloud_Edit", "track"));
        
        ((javax.swing.border.TitledBorder)positionPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "settings"));
        ((javax.swing.border.TitledBorder)colourPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "colour"));
        ((javax.swing.border.TitledBorder)propertiesPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "options"));
                            
        rangeLabel.setText(Language.getTranslatedText("PointCloud_Edit", "range"));
        offsetLabel.setText(Language.getTranslatedText("PointCloud_Edit", "offset"));
        repeatLabel.setText(Language.getTranslatedText("PointCloud_Edit", "repeat"));
        
        // Index 0 (custom colours) and index 1 (hue) become PlaneShader.hue.
        colourCombo.addItem(Language.getTranslatedText("PointCloud_Edit", "custom"));
        colourCombo.addItem(Language.getTranslatedText("PointCloud_Edit", "hue"));
        
        // Indices 0, 1 and 2 become PlaneShader.repeat, so this order must match the shader's
        // meaning of those values.
        repeatCombo.addItem(Language.getTranslatedText("PointCloud_Edit", "clamp"));
        repeatCombo.addItem(Language.getTranslatedText("PointCloud_Edit", "stop"));
        repeatCombo.addItem(Language.getTranslatedText("PointCloud_Edit", "repeat"));
        
        PlaneShader.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // compareTo returning 0 means the names are equal; events with any other property
                // name are ignored.
                if(evt.getPropertyName().compareTo("ANIMATOR_CHANGE") == 0){
                    readFromShader();
                }
            }
        });
        
        mouseToggleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Mouse tracking and click-picking exclude each other. Selecting one clears the
                // other, but deselecting one leaves the other unchanged.
                if(mouseToggleButton.isSelected()){
                    centerToggleButton.setSelected(false);
                }
            }
        });
        
        centerToggleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(centerToggleButton.isSelected()){
                    mouseToggleButton.setSelected(false);
                }
            }
        });
        
        //button to set the normal to the current view direction
        normalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Unit vector from the eye toward the view centre. For example, eye (0,0,10) and
                // centre (0,0,0) give (0,0,-10), which normalizes to (0,0,-1).
                Vec4 normal = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye).normalize3();
                PlaneShader.planeNormal[0] = (float) normal.x;
                PlaneShader.planeNormal[1] = (float) normal.y;
                PlaneShader.planeNormal[2] = (float) normal.z;
                                
                // The normal was written straight into PlaneShader, so only the spinners need
                // refreshing; their change events arrive while ignore is set.
                readFromShader();               
            }
        });
        
        //listener to do a continuous sampling of the ground position at the mouse
        RenderSettings.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(java.awt.event.MouseEvent me) {
                // While tracking is on, every mouse move over the render view puts the plane's
                // point at the cursor position.
                if(mouseToggleButton.isSelected()){
                    Vec4 v = LocationHelper.getCursorPositionAsVector();                    
                    PlaneShader.pointOnPlane[0] = v.x;
                    PlaneShader.pointOnPlane[1] = v.y;
                    PlaneShader.pointOnPlane[2] = v.z;
                    
                    readFromShader();
                }
            }
        });
        
        //listener to do a once-off sampling of the mouse position when clicked
        RenderSettings.addMouseListener(new MouseAdapter(){        
            @Override 
            public void mouseClicked(java.awt.event.MouseEvent evt){
                // A one-shot pick: only a left click with the pick toggle on sets the point, and
                // the toggle is then cleared so later clicks do nothing.
                if(javax.swing.SwingUtilities.isLeftMouseButton(evt)){
                    if(centerToggleButton.isSelected()){                        
                        Vec4 v = LocationHelper.getCursorPositionAsVector();                            
                        PlaneShader.pointOnPlane[0] = v.x;
                        PlaneShader.pointOnPlane[1] = v.y;
                        PlaneShader.pointOnPlane[2] = v.z;
                        
                        centerToggleButton.setSelected(false);                        
                        readFromShader();                        
                    }
                }
            }
        });
                
        // One listener serves every spinner, the slider and the enable button. Any change rewrites
        // all of PlaneShader from all the controls, not just the field that changed.
        ChangeListener cl = new ChangeListener(){
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                updateShader();
            }
        };
        
        ItemListener il = new ItemListener(){
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                updateShader();
            }
        };                
             
        // A button's ChangeListener also fires on press and rollover changes, not only on
        // selection, so updateShader can run several times per click.
        enableToggleButton.addChangeListener(cl);  
        blendSlider.addChangeListener(cl);                     
        offsetSpinner.addChangeListener(cl);          
        rangeSpinner.addChangeListener(cl);
        centerXSpinner.addChangeListener(cl);
        centerYSpinner.addChangeListener(cl);
        centerZSpinner.addChangeListener(cl);
        
        normalXSpinner.addChangeListener(cl);
        normalYSpinner.addChangeListener(cl);
        normalZSpinner.addChangeListener(cl);
        
        // A JComboBox fires a deselect event and then a select event, so each new choice runs
        // updateShader twice.
        colourCombo.addItemListener(il);
        repeatCombo.addItemListener(il);
        
        colourField1.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the chooser seeded with the stored colour; the float
                // components must lie between 0 and 1. Cancelling returns null and changes
                // nothing. The chosen colour is kept only as the field's background, which
                // updateShader reads.
                if(e.getClickCount() >= 2){                        
                    Color c = JColorChooser.showDialog(LayoutHelper.getMainFrame(), "", new Color(PlaneShader.colour1[0], PlaneShader.colour1[1], PlaneShader.colour1[2]));
                    if(c != null){
                        colourField1.setBackground(c);
                        updateShader();
                    }
                }
            }
            
        });
        
        colourField2.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                // Same as the first swatch, for colour2.
                if(e.getClickCount() >= 2){                        
                    Color c = JColorChooser.showDialog(LayoutHelper.getMainFrame(), "", new Color(PlaneShader.colour2[0], PlaneShader.colour2[1], PlaneShader.colour2[2]));
                    if(c != null){
                        colourField2.setBackground(c);
                        updateShader();
                    }
                }
            }
        });
        
        colourField3.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                // Same as the first swatch, for colour3.
                if(e.getClickCount() >= 2){                        
                    Color c = JColorChooser.showDialog(LayoutHelper.getMainFrame(), "", new Color(PlaneShader.colour3[0], PlaneShader.colour3[1], PlaneShader.colour3[2]));
                    if(c != null){
                        colourField3.setBackground(c);
                        updateShader();
                    }
                }
            }
        });        
        // Replaces the form's design defaults with the current shader state. Because this is
        // queued with invokeLater, it runs after the constructor returns.
        readFromShader();
    }
    
    /**
     * Copies every control into PlaneShader in one pass, unless readFromShader is filling the
     * controls. Colour channels are scaled from 0–255 to 0–1; for example, a red of 128 gives
     * about 0.502. Lengths pass through convertMeasurement with false, the opposite direction to
     * the true flag used in readFromShader.
     */
    private void updateShader(){
        if(!ignore){
            PlaneShader.enabled = enableToggleButton.isSelected(); 
            PlaneShader.blend = blendSlider.getValue();
            
            PlaneShader.colour1[0] = colourField1.getBackground().getRed()/255f;
            PlaneShader.colour1[1] = colourField1.getBackground().getGreen()/255f;
            PlaneShader.colour1[2] = colourField1.getBackground().getBlue()/255f;            
            
            PlaneShader.colour2[0] = colourField2.getBackground().getRed()/255f;
            PlaneShader.colour2[1] = colourField2.getBackground().getGreen()/255f;
            PlaneShader.colour2[2] = colourField2.getBackground().getBlue()/255f;            
            
            PlaneShader.colour3[0] = colourField3.getBackground().getRed()/255f;
            PlaneShader.colour3[1] = colourField3.getBackground().getGreen()/255f;
            PlaneShader.colour3[2] = colourField3.getBackground().getBlue()/255f;
                           
            // The Double casts hold because initComponents gives every spinner a
            // SpinnerNumberModel built from Double values.
            PlaneShader.distance = SystemSettings.convertMeasurement((Double)rangeSpinner.getValue(), false);
            PlaneShader.hue = colourCombo.getSelectedIndex();            
            PlaneShader.offset = SystemSettings.convertMeasurement((Double)offsetSpinner.getValue(), false);
            PlaneShader.repeat = repeatCombo.getSelectedIndex();
            
            // The normal components go through the same conversion, and readFromShader applies the
            // opposite one, so values survive a round trip.
            PlaneShader.planeNormal[0] = SystemSettings.convertMeasurement((Double)normalXSpinner.getValue(), false);
            PlaneShader.planeNormal[1] = SystemSettings.convertMeasurement((Double)normalYSpinner.getValue(), false);
            PlaneShader.planeNormal[2] = SystemSettings.convertMeasurement((Double)normalZSpinner.getValue(), false);
            
            // In ECEF mode the three spinners are Cartesian coordinates and only the unit
            // conversion applies.
            if(SystemCoordinates.isECEF()){            
                PlaneShader.pointOnPlane[0] = SystemSettings.convertMeasurement((Double)centerXSpinner.getValue(), false);
                PlaneShader.pointOnPlane[1] = SystemSettings.convertMeasurement((Double)centerYSpinner.getValue(), false);
                PlaneShader.pointOnPlane[2] = SystemSettings.convertMeasurement((Double)centerZSpinner.getValue(), false);
            }else{
                // Outside ECEF mode the vector is built in (Y, X, Z) spinner order before
                // converting to WGS84. Only the resulting z gets the measurement conversion; x and
                // y are stored as returned.
                Vec4 position = new Vec4(((Double)centerYSpinner.getValue()).doubleValue(), ((Double)centerXSpinner.getValue()).doubleValue(), ((Double)centerZSpinner.getValue()).doubleValue());
                Vec4 result = SystemCoordinates.convertValuesToWGS84(position);                 
                
                PlaneShader.pointOnPlane[0] = result.x;
                PlaneShader.pointOnPlane[1] = result.y;
                PlaneShader.pointOnPlane[2] = SystemSettings.convertMeasurement(result.z, false);
            }
                        
            // Redraws with the new values and then updates the animator frame.
            LayoutHelper.forceRedraw();
            PlaneShader.updateAnimatorFrame();
        }
    }
    
    /**
     * Queued with invokeLater because some callers are listeners on other components, and Swing
     * controls must be changed on the event thread. The controls therefore update after the caller
     * returns. The finally block clears ignore even if a setter throws, so later edits still reach
     * PlaneShader.
     */
    private void readFromShader(){        
        SwingUtilities.invokeLater(new Runnable(){
            @Override 
            public void run(){
                ignore = true;
                
                try{                
                    enableToggleButton.setSelected(PlaneShader.enabled);                    
                    // The cast drops the fraction, e.g. 42.7 becomes 42. The slider uses the
                    // JSlider default range of 0–100, and values outside it are clamped.
                    blendSlider.setValue((int)PlaneShader.blend);

                    // Color's float constructor throws IllegalArgumentException for components
                    // outside 0–1.
                    colourField1.setBackground(new Color(PlaneShader.colour1[0], PlaneShader.colour1[1], PlaneShader.colour1[2]));
                    colourField2.setBackground(new Color(PlaneShader.colour2[0], PlaneShader.colour2[1], PlaneShader.colour2[2]));
                    colourField3.setBackground(new Color(PlaneShader.colour3[0], PlaneShader.colour3[1], PlaneShader.colour3[2]));

                    // setSelectedIndex throws for an index outside the list, so hue must be 0–1
                    // and repeat 0–2.
                    colourCombo.setSelectedIndex(PlaneShader.hue);                    
                    repeatCombo.setSelectedIndex(PlaneShader.repeat);                    
                    
                    offsetSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.offset, true));
                    rangeSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.distance, true));
                    
                    if(SystemCoordinates.isECEF()){
                        centerXSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.pointOnPlane[0], true));
                        centerYSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.pointOnPlane[1], true));
                        centerZSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.pointOnPlane[2], true));
                    }else{
                        // Outside ECEF mode, X and Y show the first two values from convertValues.
                        // Z shows the elevation the globe computes for the point, converted to
                        // display units.
                        Vec4 position = new Vec4(PlaneShader.pointOnPlane[0], PlaneShader.pointOnPlane[1], PlaneShader.pointOnPlane[2]);
                        double[] result = SystemCoordinates.convertValues(position);                    
                        Position p = Api.getWorldWindow().getModel().getGlobe().computePositionFromPoint(position);                    
                        
                        centerXSpinner.setValue(result[0]);
                        centerYSpinner.setValue(result[1]);
                        centerZSpinner.setValue(SystemSettings.convertMeasurement(p.elevation, true));
                    }
                    
                    normalXSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.planeNormal[0], true));
                    normalYSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.planeNormal[1], true));
                    normalZSpinner.setValue(SystemSettings.convertMeasurement(PlaneShader.planeNormal[2], true));

                    LayoutHelper.forceRedraw();                
                }finally{
                    ignore = false;
                }
            }
        });        
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        enableToggleButton = new javax.swing.JToggleButton();
        jPanel13 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        positionPanel = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        normalXSpinner = new javax.swing.JSpinner();
        normalYSpinner = new javax.swing.JSpinner();
        normalZSpinner = new javax.swing.JSpinner();
        normalButton = new javax.swing.JButton();
        jPanel9 = new javax.swing.JPanel();
        centerXSpinner = new javax.swing.JSpinner();
        centerYSpinner = new javax.swing.JSpinner();
        centerZSpinner = new javax.swing.JSpinner();
        centerToggleButton = new javax.swing.JToggleButton();
        jPanel12 = new javax.swing.JPanel();
        mouseToggleButton = new javax.swing.JToggleButton();
        jPanel10 = new javax.swing.JPanel();
        propertiesPanel = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        rangeLabel = new javax.swing.JLabel();
        offsetLabel = new javax.swing.JLabel();
        repeatLabel = new javax.swing.JLabel();
        jPanel7 = new javax.swing.JPanel();
        rangeSpinner = new javax.swing.JSpinner();
        offsetSpinner = new javax.swing.JSpinner();
        repeatCombo = new javax.swing.JComboBox<>();
        jPanel11 = new javax.swing.JPanel();
        colourPanel = new javax.swing.JPanel();
        colourCombo = new javax.swing.JComboBox<>();
        jPanel5 = new javax.swing.JPanel();
        colourField1 = new javax.swing.JTextField();
        colourField2 = new javax.swing.JTextField();
        colourField3 = new javax.swing.JTextField();
        blendSlider = new javax.swing.JSlider();

        // The enable button sits across the top; the settings stack fills the rest.
        setLayout(new java.awt.BorderLayout());
        add(enableToggleButton, java.awt.BorderLayout.NORTH);

        jPanel13.setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        positionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Position"));
        positionPanel.setMinimumSize(new java.awt.Dimension(0, 0));
        // Three rows: the normal spinners with the view-direction button, the centre spinners with
        // the pick toggle, then the tracking toggle.
        positionPanel.setLayout(new java.awt.GridLayout(3, 1, 10, 10));

        jPanel8.setLayout(new java.awt.GridLayout(1, 4, 10, 10));

        // The normal and centre spinners have no bounds and step by 1. The default normal is
        // (0,0,1).
        normalXSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(1.0d)));
        jPanel8.add(normalXSpinner);

        normalYSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(1.0d)));
        jPanel8.add(normalYSpinner);

        normalZSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(1.0d), null, null, Double.valueOf(1.0d)));
        jPanel8.add(normalZSpinner);
        jPanel8.add(normalButton);

        positionPanel.add(jPanel8);

        jPanel9.setLayout(new java.awt.GridLayout(1, 4, 10, 10));

        centerXSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(1.0d)));
        jPanel9.add(centerXSpinner);

        centerYSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(1.0d)));
        jPanel9.add(centerYSpinner);

        centerZSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(1.0d)));
        jPanel9.add(centerZSpinner);
        jPanel9.add(centerToggleButton);

        positionPanel.add(jPanel9);

        jPanel12.setLayout(new java.awt.BorderLayout());
        jPanel12.add(mouseToggleButton, java.awt.BorderLayout.WEST);

        positionPanel.add(jPanel12);

        jPanel1.add(positionPanel, java.awt.BorderLayout.NORTH);

        jPanel13.add(jPanel1, java.awt.BorderLayout.NORTH);

        jPanel10.setLayout(new java.awt.BorderLayout());

        propertiesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Properties"));
        propertiesPanel.setMinimumSize(new java.awt.Dimension(0, 0));
        propertiesPanel.setLayout(new java.awt.BorderLayout());

        jPanel6.setMinimumSize(new java.awt.Dimension(0, 0));
        jPanel6.setLayout(new java.awt.GridLayout(3, 0, 10, 10));

        rangeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        rangeLabel.setText("Range: ");
        jPanel6.add(rangeLabel);

        offsetLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        offsetLabel.setText("Offset: ");
        jPanel6.add(offsetLabel);

        repeatLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        repeatLabel.setText("Repeat: ");
        jPanel6.add(repeatLabel);

        propertiesPanel.add(jPanel6, java.awt.BorderLayout.WEST);

        jPanel7.setMinimumSize(new java.awt.Dimension(0, 0));
        jPanel7.setLayout(new java.awt.GridLayout(3, 0, 10, 10));

        // Range has a minimum of 0, so negative values cannot be entered; offset has no bounds.
        rangeSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(10.0d), Double.valueOf(0.0d), null, Double.valueOf(1.0d)));
        jPanel7.add(rangeSpinner);

        offsetSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(1.0d)));
        jPanel7.add(offsetSpinner);

        // Placeholder items that the constructor replaces with translated ones.
        repeatCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Clamp", "Stop", "Repeat" }));
        jPanel7.add(repeatCombo);

        propertiesPanel.add(jPanel7, java.awt.BorderLayout.CENTER);

        jPanel10.add(propertiesPanel, java.awt.BorderLayout.NORTH);

        jPanel11.setLayout(new java.awt.BorderLayout());

        colourPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Colour"));
        colourPanel.setMinimumSize(new java.awt.Dimension(0, 0));
        colourPanel.setLayout(new java.awt.GridLayout(3, 0, 10, 10));

        // Placeholder items that the constructor replaces with translated ones.
        colourCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Custom", "RGB Hue" }));
        colourPanel.add(colourCombo);

        jPanel5.setMinimumSize(new java.awt.Dimension(0, 0));
        jPanel5.setLayout(new java.awt.GridLayout(1, 3, 10, 10));

        // Non-editable swatches: the background colour is the value, and it is changed only
        // through the chooser opened by a double-click.
        colourField1.setEditable(false);
        colourField1.setBackground(new java.awt.Color(255, 0, 0));
        jPanel5.add(colourField1);

        colourField2.setEditable(false);
        colourField2.setBackground(java.awt.Color.green);
        jPanel5.add(colourField2);

        colourField3.setEditable(false);
        colourField3.setBackground(java.awt.Color.blue);
        jPanel5.add(colourField3);

        colourPanel.add(jPanel5);

        // Tick spacing is set, but the ticks are only drawn if tick painting is also turned on.
        blendSlider.setMajorTickSpacing(20);
        blendSlider.setMinorTickSpacing(5);
        colourPanel.add(blendSlider);

        jPanel11.add(colourPanel, java.awt.BorderLayout.NORTH);

        jPanel10.add(jPanel11, java.awt.BorderLayout.CENTER);

        jPanel13.add(jPanel10, java.awt.BorderLayout.CENTER);

        add(jPanel13, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JSlider blendSlider;
    /**
     * One-shot pick: cleared after the next left click on the view.
     */
    private javax.swing.JToggleButton centerToggleButton;
    private javax.swing.JSpinner centerXSpinner;
    private javax.swing.JSpinner centerYSpinner;
    private javax.swing.JSpinner centerZSpinner;
    private javax.swing.JComboBox<String> colourCombo;
    /**
     * Background holds colour1; colourField2 and colourField3 hold colour2 and colour3 the same
     * way.
     */
    private javax.swing.JTextField colourField1;
    private javax.swing.JTextField colourField2;
    private javax.swing.JTextField colourField3;
    private javax.swing.JPanel colourPanel;
    private javax.swing.JToggleButton enableToggleButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    /**
     * Continuous mode: the plane point follows every mouse move while selected.
     */
    private javax.swing.JToggleButton mouseToggleButton;
    private javax.swing.JButton normalButton;
    private javax.swing.JSpinner normalXSpinner;
    private javax.swing.JSpinner normalYSpinner;
    private javax.swing.JSpinner normalZSpinner;
    private javax.swing.JLabel offsetLabel;
    private javax.swing.JSpinner offsetSpinner;
    private javax.swing.JPanel positionPanel;
    private javax.swing.JPanel propertiesPanel;
    private javax.swing.JLabel rangeLabel;
    private javax.swing.JSpinner rangeSpinner;
    private javax.swing.JComboBox<String> repeatCombo;
    private javax.swing.JLabel repeatLabel;
    // End of variables declaration//GEN-END:variables
    
}
