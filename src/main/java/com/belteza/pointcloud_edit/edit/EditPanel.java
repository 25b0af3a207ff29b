/*
 * Drives point-cloud editing from a Swing side panel. A combo box holds the editor tools, and
 * toggle buttons choose what a Ctrl-held gesture does: select, paint, brightness, contrast or
 * patch. Tabs of settings are copied into one shared SelectionJob that every editor receives. Key
 * and mouse listeners on the render view switch the chosen editor on while Ctrl is held and turn
 * selecting into unselecting while Shift is held. Copy, delete, volume and profile run on one
 * background thread against the points currently selected in the XStream engine, and engine edits
 * are wrapped in history recording so undo entries can be added. Two OSGi service trackers keep
 * the mask list of point clouds and the point-colour tool reference current.
 */
package com.belteza.pointcloud_edit.edit;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;
import com.github.quickhull3d.Vector3d;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.BeltezaUtils;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.input.keyboard.KeyboardShortcutManager;
import com.belteza.api.input.keyboard.Shortcut;
import com.belteza.api.input.keyboard.ShortcutKeyCode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.api.xstreamengine.XStreamEngineIf;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud.PointCloudTool;
import com.belteza.pointcloud_api.DeleteUndo;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PaintUndo;
import com.belteza.pointcloud_api.SelectUndo;
import com.belteza.pointcloud_edit.PointCloudTracker;
import com.belteza.pointcloud_edit.edit.editors.PointEditorInterface;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;
import com.belteza.pointcloud_edit.edit.editors.brush.BrushEdit;
import com.belteza.pointcloud_edit.edit.editors.fence.FenceEdit;
import com.belteza.pointcloud_edit.edit.editors.plane.PlaneEdit;
import com.belteza.pointcloud_edit.edit.editors.rectangle.RectangleEdit;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.KDTreeGenerator;
import com.belteza.pointcloud_generator.PointBlob;
import com.belteza.pointcloud_generator.ProcessDetails;
import com.belteza.pointcloud_generator.SelectedPointsHandler;

import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class EditPanel extends JPanel 
{
	/**
	 * Single engine bridge used by every selection, delete, invert, hide and LAS edit here; it
	 * also holds the selected-point set that the process buttons and SelectedPointsHandler read.
	 */
	private static final XStreamEngineIf XEngine = XStreamEngineBridge.INSTANCE;
	 /**
	  * Worker for doProcessing; a new job starts only when this is null or the previous thread has
	  * ended, so clicks made while a job runs are dropped.
	  */
	 private Thread processingThread;
	 private final BundleContext context;
	 /**
	  * Replaced in the constructor by whatever the shortcut manager's syncShortcut returns for it.
	  */
	 private static Shortcut pointSelectShortcut = new Shortcut("point_edit_select", Language.getTranslatedText("PointCloud_Edit", "point_edit_select"), new ShortcutKeyCode(KeyEvent.VK_E), false, true, false);

	
	/**
	 * Colour used for painting; changed by a double-click on its swatch or by a click while the
	 * paint pick toggle is on.
	 */
	private Color paintColour = Color.BLUE;
	/**
	 * Colour matched by selections when matching by colour is enabled; it is copied into
	 * selectionJob.matchColour as RGBA.
	 */
	private Color matchColour = Color.GREEN;
	/**
	 * Intensity matched by selections, in the range 0 to 255, taken from the first byte of a
	 * picked colour or from the spinner.
	 */
	private int matchIntensity = 0;
	/**
	 * Attached to the render view only while one of the three pick toggles is selected, and
	 * removed again when that toggle is cleared.
	 */
	private final MouseAdapter pickColourListener;
	private final MouseMotionAdapter pickColourMotionListener;
	/**
	 * Filled and emptied by the DataObject tracker; it is sorted in place by name each time the
	 * mask list is rebuilt.
	 */
	private List<PointCloudObject> pointClouds = new ArrayList<>();
	/**
	 * The one job object given to every editor at startup; the panel's controls write into its
	 * fields, so editors see new settings without being wired again.
	 */
	private final SelectionJob selectionJob = new SelectionJob();
	/**
	 * Null until the tool tracker sees a PointColour tool, and set back to null when that service
	 * goes away; the mode toggles and profile call it directly.
	 */
	private PointCloudTool.PointColour pointColourTool;
	/**
	 * Overlay that draws the Ctrl hint near the cursor; it is added as a render layer at the end
	 * of the constructor.
	 */
	private final CTRLRenderer ctrlRenderer = new CTRLRenderer();
	/**
	 * Shared by copy and profile export; both append .vpc to the chosen file when the name lacks
	 * it.
	 */
	private final BeltezaFileChooser pointCopyChooser = new BeltezaFileChooser(".vpc", PointEdit.class);

	/**
	 * Mirrors the clash toggle; being static, every panel instance and any caller of
	 * getClashSelected see the same value.
	 */
	private static boolean isClashSelected = false;
	/**
	 * Scratch values written by findVolume on each call; after a volume run they hold only the
	 * figures of the last triangle processed.
	 */
	double area;
	double sideA;
	double sideB;
	double sideC;
	double length;
	double volume;



	Point3d midPoint;
	double semiPerimeter;
	/**
	 * Returns the clash toggle state as last recorded by its item listener.
	 */
	public static boolean getClashSelected()
	{
		return isClashSelected;
	}

	/**
	 * Names the work that doProcessing runs on its background thread.
	 */
	private enum PROCESS_TYPE
	{
		delete, copy, volume, pointfuse, profile
	}
	
    /**
     * Builds the widgets, translates them, wires listeners, opens two service trackers and adds
     * the render layer; the editor tools are only added once the API startup event fires, so until
     * then toolCombo holds the placeholder strings.
     */
    public EditPanel(final BundleContext context) 
    {
    	this.context = context;
    	
    	// Filling the combo waits for the API startup event; the listener removes itself at the
    	// end so this runs once.
    	Api.addStartupListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				// Clears the placeholder strings from initComponents; adding the first editor
				// selects it and fires the combo's item listener, which shows that editor's
				// options.
				toolCombo.removeAllItems();
				
				toolCombo.addItem(new BrushEdit(context));
				toolCombo.addItem(new FenceEdit(context));
				toolCombo.addItem(new PlaneEdit(context));
				toolCombo.addItem(new RectangleEdit(context));
				
				// Every editor gets the same SelectionJob, so settings written by this panel apply
				// to whichever editor is active.
				for (int i=0;i<toolCombo.getItemCount();i++)
				{
					((PointEditorInterface) toolCombo.getItemAt(i)).setSelectionJob(selectionJob);
				}
				Api.removeStartupListener(this);
			}
		});
    	
    	
    	// The static field is swapped for the manager's synced instance.
    	pointSelectShortcut = KeyboardShortcutManager.getInstance().syncShortcut(pointSelectShortcut);
    	
    	/* Initialize all GUI components */
        initComponents();
        
        /* Manually set the text for all GUI elements that need translation (i.e. that are visible) */
        ((TitledBorder) toolPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "tool_type"));
        ((TitledBorder) optionsPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "options"));
        ((TitledBorder) editPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "edit"));
        ((TitledBorder) currentPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "current"));
        // initComponents sets fixed English labels; these calls replace them with translated text,
        // so a new visible control needs a matching line here.
        selectButton.setText(Language.getTranslatedText("PointCloud_Edit", "select"));
        selectAllButton.setText(Language.getTranslatedText("PointCloud_Edit", "selectall"));
        invertButton.setText(Language.getTranslatedText("PointCloud_Edit", "invert"));
        clearButton.setText(Language.getTranslatedText("PointCloud_Edit", "clearb"));
        hideButton.setText(Language.getTranslatedText("PointCloud_Edit", "hide"));
        paintButton.setText(Language.getTranslatedText("PointCloud_Edit", "paint"));
        brightnessToggleButton.setText(Language.getTranslatedText("PointCloud_Edit", "brightness"));
        contrastToggleButton.setText(Language.getTranslatedText("PointCloud_Edit", "contrast"));
        patchButton.setText(Language.getTranslatedText("PointCloud_Edit", "patch"));
        invertModeToggleButton.setText(Language.getTranslatedText("PointCloud_Edit", "invert_mode"));
        clashToggleButton.setText(Language.getTranslatedText("PointCloud_Edit", "clash"));
        gaussianLabel.setText(Language.getTranslatedText("PointCloud_Edit", "gaussian"));
        // Icons are loaded again at 16 pixels, replacing the full-size icons set by
        // initComponents; the invert button and invert-mode toggle share one image.
        clashToggleButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/collision.png")),16));
        selectButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/select.png")),16));
        selectAllButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/selectAll.png")),16));
        invertButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/invert.png")),16));
        clearButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/clear.png")),16));
        hideButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/hide.png")),16));
        paintButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/paint.png")),16));
        brightnessToggleButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/brightness.png")),16));
        contrastToggleButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/contrast.png")),16));
        patchButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/patch.png")),16));
        invertModeToggleButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/invert.png")),16));

        
        // The process buttons get icons only here, as initComponents gives them none.
        copyButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/point_copy.png")),16));
        deleteButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/point_delete.png")),16));
        volumeButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/point_volume.png")),16));
        profileButton.setIcon(Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/profile.png")),16));
        
        copyButton.setText(Language.getTranslatedText("PointCloud_Edit", "copy"));
        deleteButton.setText(Language.getTranslatedText("PointCloud_Edit", "delete"));
        volumeButton.setText(Language.getTranslatedText("PointCloud_Edit", "volume"));
        profileButton.setText(Language.getTranslatedText("PointCloud_Edit", "profile"));
        
        pSpacingLabel.setText(Language.getTranslatedText("PointCloud_Edit", "point_spacing") + " (mm):");
        noiseLabel.setText(Language.getTranslatedText("PointCloud_Edit", "noise") + " " +  Language.getTranslatedText("PointCloud_Edit", "filter") + " (mm):");
        compressionLabel.setText(Language.getTranslatedText("PointCloud_Edit", "compression") + ":");
        
        // Each process button goes through doProcessing, which ignores the click when nothing is
        // selected or a job is still running.
        copyButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doProcessing(PROCESS_TYPE.copy);
			}
		});
        
        deleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doProcessing(PROCESS_TYPE.delete);
			}
		});
        
        volumeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doProcessing(PROCESS_TYPE.volume);
			}
		});
        
        profileButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				doProcessing(PROCESS_TYPE.profile);
			}
		});
        
        // Tab indices follow the addTab order in initComponents: 0 Process, 1 Match, 2 Paint, 3
        // Exposure, 4 Patch, 5 Mask, 6 Classification; disableEditors uses the same indices.
        settingsPanel.setTitleAt(0, Language.getTranslatedText("PointCloud_Edit", "process"));
        settingsPanel.setTitleAt(1, Language.getTranslatedText("PointCloud_Edit", "match"));
        settingsPanel.setTitleAt(2, Language.getTranslatedText("PointCloud_Edit", "paint"));
        settingsPanel.setTitleAt(3, Language.getTranslatedText("PointCloud_Edit", "exposure"));
        settingsPanel.setTitleAt(4, Language.getTranslatedText("PointCloud_Edit", "patch"));
        settingsPanel.setTitleAt(5, Language.getTranslatedText("PointCloud_Edit", "mask"));
        settingsPanel.setTitleAt(6, Language.getTranslatedText("PointCloud_Edit", "classification"));
        
        lasButton.setText(Language.getTranslatedText("PointCloud_Edit", "set"));
        // This panel's border is replaced with a new titled border rather than retitled in place.
        jPanel13.setBorder(BorderFactory.createTitledBorder(Language.getTranslatedText("PointCloud_Edit", "classification")));
        
        ((TitledBorder) processPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "process"));
        ((TitledBorder) patchSettingsPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "point_spacing") + " (mm)");
        jitterCheckBox.setText(Language.getTranslatedText("PointCloud_Edit", "jitter"));
        ((TitledBorder) matchColourPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "colour"));
        ((TitledBorder) matchIntensityPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "intensity"));
        colourCheckBox.setText(Language.getTranslatedText("PointCloud_Edit", "enable"));
        intensityCheckBox.setText(Language.getTranslatedText("PointCloud_Edit", "enable"));
        intensityToleranceLabel.setText(Language.getTranslatedText("PointCloud_Edit", "tolerance") + ":");
        colourToleranceLabel.setText(Language.getTranslatedText("PointCloud_Edit", "tolerance") + ":");      
        matchColourToggle.setText(Language.getTranslatedText("PointCloud_Edit", "pick_colour"));
        matchIntensityToggle.setText(Language.getTranslatedText("PointCloud_Edit", "pick_intensity"));
        
        ((TitledBorder) brightPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "brightness"));
        ((TitledBorder) contPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "contrast"));
        ((TitledBorder) coveragePanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "coverage"));
        ((TitledBorder) colourPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "colour"));
        opacityLabel.setText(Language.getTranslatedText("PointCloud_Edit", "opacity"));
        pickToggleButton.setText(Language.getTranslatedText("PointCloud_Edit", "pick_colour"));
        
        // Swing sends a DESELECTED and a SELECTED event for each change, so this runs twice; both
        // runs rebuild the same options panel for the current item, after the events are done.
        toolCombo.addItemListener(new ItemListener()
		{			
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					
					@Override
					public void run()
					{
						// Passing null ignores no button, so every mode and pick toggle is cleared
						// and every editor is set inactive before the new one is shown.
						disableEditors(null);
						optionsPanel.removeAll();
						
						// Skips the cast while the combo is empty, as it is during removeAllItems
						// at startup.
						if (toolCombo.getItemCount() > 0)
						{
							// Clash is offered only for the brush editor, while patch and invert
							// mode are offered only for the other editors.
							clashToggleButton.setEnabled(toolCombo.getSelectedItem() instanceof BrushEdit);
							patchButton.setEnabled(!(toolCombo.getSelectedItem() instanceof BrushEdit));
							invertModeToggleButton.setEnabled(!(toolCombo.getSelectedItem() instanceof BrushEdit));
							// Only the selected editor's options are shown, since the panel was
							// emptied above.
							optionsPanel.add(((PointEditorInterface) toolCombo.getSelectedItem()).getOptionsPanel());
							optionsPanel.revalidate();
							optionsPanel.repaint();
						}
					}
				});
			}
		});
        
        // Listens on the render view rather than on this panel, so it sees every mouse move over
        // the scene.
        RenderSettings.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				// Turn off tool if ctrl is not pressed
				if (isToolActive() && !e.isControlDown())
				{
					// Moving without Ctrl ends an editing gesture even when the Ctrl release never
					// reached the key listener, for example because focus moved.
					activateTool(false);
				}
			}
		});
        
        RenderSettings.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Acts only while this panel is visible and the render view has focus, so typing
				// in other fields does not start a tool.
				if (isVisible() && RenderSettings.getRenderingComponent() != null && RenderSettings.getRenderingComponent().hasFocus())
				{
					// Activate tool while ctrl is held, unless it is already active
					if (!LayoutHelper.isEditing() && e.isControlDown() && isToolActive())
					{
						// Skipped once editing has begun, so key auto-repeat while Ctrl is held
						// does not re-run activateTool for every repeated event.
						activateTool(true);
					}
					
					// Shift switches selecting to unselecting
					if (selectionJob.type == SelectionJob.SELECT && e.isShiftDown())
					{
						// Only a SELECT job is switched, so paint, brightness, contrast and patch
						// jobs ignore Shift; activateTool runs first in the same event, so Shift
						// already held when Ctrl goes down still yields UNSELECT.
						selectionJob.type = SelectionJob.UNSELECT;
					}
			
					LayoutHelper.forceRedraw();
				}
			}
			
			@Override
			public void keyReleased(KeyEvent e)
			{
				// Unlike the press handler this has no focus or visibility check, so releasing
				// Ctrl anywhere ends the gesture.
				if (LayoutHelper.isEditing() && !e.isControlDown() && isToolActive())
				{
					activateTool(false);
				}
				
				// Both checks run on every release, so letting go of Ctrl while Shift is still
				// down keeps UNSELECT until Shift is released.
				if (selectionJob.type == SelectionJob.UNSELECT && !e.isShiftDown())
				{
					selectionJob.type = SelectionJob.SELECT;
				}
				
				LayoutHelper.forceRedraw();
			}
		});
        
        colourField.setBackground(paintColour);
        
        // A click commits the colour under the cursor to whichever pick toggle is on, checked in
        // the order paint, match colour, match intensity; consuming the event marks it handled for
        // other listeners that test isConsumed.
        pickColourListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (!e.isConsumed())
				{
					e.consume();
					// The returned bytes are signed, so each is masked with 0xFF; a byte of -1
					// becomes 255 instead of -1.
					byte[] c = LocationHelper.getPickedColour();
					
					if (c != null)
					{
						if (pickToggleButton.isSelected())
						{
							paintColour = new Color(c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF);
						}
						else if (matchColourToggle.isSelected())
						{
							matchColour = new Color(c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF);
						}
						else if (matchIntensityToggle.isSelected())
						{
							// Intensity comes from the first byte only, e.g. a first byte of -56
							// gives 200.
							matchIntensity = c[0] & 0xFF;
						}
					}
					
					// Pushes the committed colour or intensity into the job and resets both
					// swatches from the committed values.
					initSelectionJob();
					
					// Clearing the toggles fires their item listeners, which remove both pick
					// listeners from the render view, so each pick lasts one click.
					pickToggleButton.setSelected(false);
					matchColourToggle.setSelected(false);
					matchIntensityToggle.setSelected(false);
				}
			}
		};
		
		// Hovering only previews: swatches show the colour under the cursor, and the committed
		// value is restored by initSelectionJob when the toggle is cleared without a click.
		pickColourMotionListener = new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				if (!e.isConsumed())
				{
					e.consume();
					
					byte[] c = LocationHelper.getPickedColour();

					if (c != null)
					{
						if (pickToggleButton.isSelected())
						{
							colourField.setBackground(new Color(c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF));
							colourField.revalidate();
						}
						else if (matchColourToggle.isSelected())
						{
							matchColourField.setBackground(new Color(c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF));
							matchColourField.revalidate();
						}
						else if (matchIntensityToggle.isSelected())
						{
							// Setting the spinner fires matchIntensitySpinnerStateChanged, which
							// stores the value in matchIntensity and the job, so hovering in
							// intensity mode already changes the match value before any click.
							matchIntensitySpinner.setValue(c[0] & 0xFF);
						}
					}
				}
			}
		};
		
		/**
		 * Create a tracker for PointCloudObject objects so that they can be listed in the
		 * mask panel.
		 */
		ServiceTracker pointCloudTracker = new ServiceTracker(context, DataObject.class.getName(), null)
		{
			
			// One listener instance is shared by all tracked clouds so the same object can be
			// detached on removal; any property change on a cloud rebuilds the mask list.
			private final PropertyChangeListener pcl = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					refreshPointCloudMaskList();
				}
			};
			// Tracks every DataObject service but keeps only PointCloudObject instances, which are
			// added to the list and given the shared listener.
			@Override
			public Object addingService(ServiceReference reference)
			{
				Object obj = super.addingService(reference);
				
				if (obj instanceof PointCloudObject)
				{
					pointClouds.add((PointCloudObject) obj);
					((PointCloudObject) obj).addPropertyChangeListener(pcl);
					refreshPointCloudMaskList();
				}
				
				// The reference is released at once while the object stays in pointClouds.
				context.ungetService(reference);
				return obj;
			}

			// Drops the cloud and its listener, then rebuilds the mask list without it.
			@Override
			public void removedService(ServiceReference reference, Object service)
			{
				if (service instanceof PointCloudObject)
				{
					pointClouds.remove(service);
					((PointCloudObject) service).removePropertyChangeListener(pcl);
					refreshPointCloudMaskList();
				}
				
				context.ungetService(reference);
			}
			
		};
		
		// Opening the tracker calls addingService for clouds already registered, so the mask list
		// is filled straight away.
		pointCloudTracker.open();
		
		// Keeps pointColourTool pointing at the registered PointColour tool; other ToolInterface
		// services pass through untouched.
		ServiceTracker pointColourToolTracker = new ServiceTracker(context, ToolInterface.class.getName(), null)
		{
			@Override
			public Object addingService(ServiceReference reference)
			{
				Object obj = super.addingService(reference);
				
				if (obj instanceof PointCloudTool.PointColour)
				{
					pointColourTool = (PointCloudTool.PointColour) obj;
				}
				
				context.ungetService(reference);
				return obj;
			}

			@Override
			public void removedService(ServiceReference reference,
					Object service)
			{
				super.removedService(reference, service);
				
				if (service instanceof PointCloudTool.PointColour)
				{
					// After this, code paths that call pointColourTool find null.
					pointColourTool = null;
				}
				
				context.ungetService(reference);
			}
			
			
		};
		
		pointColourToolTracker.open();
        
        // Runs after both trackers are open and all widgets exist, giving the job the default
        // colours and the current slider values.
        matchColourField.setBackground(matchColour);
        initSelectionJob();
        
		RenderSettings.addRenderLayer(ctrlRenderer);
				 
		settingsPanel.setTabPlacement(JTabbedPane.TOP);
    }
	
    
    /**
     * True when any of the five mode toggles is on; the pick and match toggles are not counted, so
     * they never start an editor.
     */
    private boolean isToolActive()
    {
    	return selectButton.isSelected() || paintButton.isSelected() || brightnessToggleButton.isSelected() ||  contrastToggleButton.isSelected() || patchButton.isSelected();
    }
    
    
	/**
	 * Starts work only when the engine reports a non-zero selection and no earlier job thread is
	 * alive; otherwise the request is dropped without notice.
	 */
	private void doProcessing(final PROCESS_TYPE job)
	{		
		if (XEngine.getSelectedPointsCount() != 0 && (processingThread == null || !processingThread.isAlive()))
		{
			processingThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The four process buttons stay disabled for the job's duration; the
						// finally block enables them again even if the job throws.
						copyButton.setEnabled(false);
						deleteButton.setEnabled(false);
						volumeButton.setEnabled(false);
						profileButton.setEnabled(false);
						
						switch(job)
						{
							case copy:
								copyPoints();
								break;
							case delete:
								deletePoints();
								break;
							case volume:
								calculateVolume();
								break;
							case profile:
								profile();
								break;
						}
					}
					finally
					{
						copyButton.setEnabled(true);
						deleteButton.setEnabled(true);
						volumeButton.setEnabled(true);
						profileButton.setEnabled(true);
						// Redraws after every job so scene changes made by delete or export become
						// visible.
						LayoutHelper.forceRedraw();
					}
				}
			});
			
			processingThread.start();
		}
	}
    
    
	/**
	 * Copies panel state into the shared job and resets both swatches to the committed colours.
	 * Sliders are scaled by 10: opacity 0..10 becomes alpha 0..100, brightness and contrast
	 * -10..10 become -100..100, coverage 0..10 becomes 0..100. Tolerances, byColour, byIntensity,
	 * jitter, spacing and invert are set only by their own handlers.
	 */
	private void initSelectionJob()
	{
		matchColourField.setBackground(matchColour);
		matchColourField.revalidate();
		// Setting the spinner fires its change handler, which writes the same value back into
		// matchIntensity and the job.
		matchIntensitySpinner.setValue (Integer.valueOf(matchIntensity));
		
		colourField.setBackground(paintColour);
		colourField.revalidate();
		
		// Match colour is stored as red, green, blue, alpha in indices 0 to 3.
		selectionJob.matchColour[0] = matchColour.getRed();
		selectionJob.matchColour[1] = matchColour.getGreen();
		selectionJob.matchColour[2] = matchColour.getBlue();
		selectionJob.matchColour[3] = matchColour.getAlpha();
		selectionJob.matchIntensity = matchIntensity;
		
		// Alpha comes from the opacity slider, not from paintColour; a slider value of 7 gives 70.
		selectionJob.colour[3] = opacitySlider.getValue() * 10;
		selectionJob.colour[0] = paintColour.getRed();
		selectionJob.colour[1] = paintColour.getGreen();
		selectionJob.colour[2] = paintColour.getBlue();
		
		selectionJob.brightness = brightnessSlider.getValue() * 10;
		selectionJob.contrast = contrastSlider.getValue() * 10;
		selectionJob.paintIntensity = paintIntensitySlider.getValue() * 10;
	}

	/**
	 * Rebuilds the mask tab as one checkbox per cloud; it is called from the tracker callbacks and
	 * from the clouds' property listener.
	 */
	private void refreshPointCloudMaskList()
	{
		Collections.sort(pointClouds, new Comparator<PointCloudObject>()
		{
			@Override
			public int compare(PointCloudObject o1, PointCloudObject o2)
			{
				// Names are ordered ignoring case, with a case-sensitive tie-break so "a" and "A"
				// keep a fixed order: the first test gives 0, then compareTo puts "A" (65) before
				// "a" (97).
				int res = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
				
				if (res == 0)
				{
					res = o1.getName().compareTo(o2.getName());
				}
				
				return res;
			}
		});
		
		// The list is built from scratch each time, so checkbox state always reflects isMasked at
		// rebuild time; a ticked box means the cloud is not masked.
		Box box = Box.createVerticalBox();

		for (int i=0;i<pointClouds.size();i++)
		{
			final PointCloudObject pco = pointClouds.get(i);
			final JCheckBox checkBox = new JCheckBox(pco.getName());
			checkBox.setSelected(!pco.isMasked());
			
			// A ChangeListener also fires on rollover and press, so setMasked may be called
			// repeatedly with an unchanged value.
			checkBox.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					pco.setMasked(!checkBox.isSelected());
				}
			});
			
			box.add(checkBox);
		}
		
		
		// Swaps in the new scroll pane; revalidate makes the panel lay out the new content.
		maskPanel.removeAll();
		maskPanel.add(new JScrollPane(box), BorderLayout.CENTER);
		maskPanel.revalidate();
	}

	/**
	 * Makes the toggles mutually exclusive: every mode and pick toggle except ignoreButton is
	 * cleared and every editor is set inactive. The tab switch is queued on the event thread, and
	 * with null or a pick toggle the current tab is left as it is.
	 */
	public void disableEditors(final JToggleButton ignoreButton)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Brightness and contrast both open tab 3 because they share the Exposure tab; the
				// match toggles keep the current tab.
				if (ignoreButton == selectButton)
				{
					settingsPanel.setSelectedIndex(0);
				}
				else if (ignoreButton == paintButton)
				{
					settingsPanel.setSelectedIndex(2);
				}
				else if (ignoreButton == brightnessToggleButton)
				{
					settingsPanel.setSelectedIndex(3);
				}
				else if (ignoreButton == contrastToggleButton)
				{
					settingsPanel.setSelectedIndex(3);
				}
				else if (ignoreButton == patchButton)
				{		
					settingsPanel.setSelectedIndex(4);
				}
			}
		});
		
		if (selectButton != ignoreButton)
		{
			// Clearing a toggle fires its item listener; for the pick and match toggles that
			// removes the render-view pick listeners and refreshes the job.
			selectButton.setSelected(false);
		}
		
		if (paintButton != ignoreButton)
		{
			paintButton.setSelected(false);
		}
		
		if (pickToggleButton != ignoreButton)
		{
			pickToggleButton.setSelected(false);
		}
		
		if (matchColourToggle != ignoreButton)
		{
			matchColourToggle.setSelected(false);
		}
		
		if (matchIntensityToggle != ignoreButton)
		{
			matchIntensityToggle.setSelected(false);
		}
		
		if (patchButton != ignoreButton)
		{
			patchButton.setSelected(false);
		}
		
		if (brightnessToggleButton != ignoreButton)
		{
			brightnessToggleButton.setSelected(false);
		}
		
		if (contrastToggleButton != ignoreButton)
		{
			contrastToggleButton.setSelected(false);
		}
		
		// The instanceof test skips the placeholder strings that fill the combo before startup.
		for (int i=0;i<toolCombo.getItemCount();i++)
		{
			if (toolCombo.getItemAt(i) instanceof PointEditorInterface)
			{
				((PointEditorInterface) toolCombo.getItemAt(i)).setActive(false);
			}
		}
	}

	/**
	 * Clears the engine selection and removes every SelectUndo entry from history, so earlier
	 * selection steps cannot be undone after a clear.
	 */
	public void clearCurrentSelection()
	{
		XEngine.clearSelectedPoints();
		HistoryTracker.removeAllTypesFromHistory(SelectUndo.class);
		LayoutHelper.forceRedraw();
	}
	
	/**
	 * Builds the widget tree with English placeholder text that the constructor replaces. The
	 * addTab order here fixes the tab indices used by setTitleAt and disableEditors.
	 */
	private void initComponents() {

		settingsPanel = new javax.swing.JTabbedPane();
		processPanel = new javax.swing.JPanel();
		jPanel14 = new javax.swing.JPanel();
		jPanel1 = new javax.swing.JPanel();
		copyButton = new javax.swing.JButton();
		deleteButton = new javax.swing.JButton();
		volumeButton = new javax.swing.JButton();
		profileButton = new javax.swing.JButton();
		jPanel15 = new javax.swing.JPanel();
		gaussianLabel = new javax.swing.JLabel();
		gaussianCheckBox = new javax.swing.JCheckBox();
		jLabel4 = new javax.swing.JLabel();
		radianceCombo = new javax.swing.JComboBox<String>();
		compressionLabel = new javax.swing.JLabel();
		compressionCombo = new javax.swing.JComboBox();
		pSpacingLabel = new javax.swing.JLabel();
		pSpacingSpinner = new javax.swing.JSpinner();
		noiseLabel = new javax.swing.JLabel();
		noiseSpinner = new javax.swing.JSpinner();
		matchPanel = new javax.swing.JPanel();
		jPanel10 = new javax.swing.JPanel();
		matchColourPanel = new javax.swing.JPanel();
		colourCheckBox = new javax.swing.JCheckBox();
		matchColourToggle = new javax.swing.JToggleButton();
		jPanel6 = new javax.swing.JPanel();
		matchColourSlider = new javax.swing.JSlider();
		colourToleranceLabel = new javax.swing.JLabel();
		matchColourField = new javax.swing.JTextField();
		matchIntensityPanel = new javax.swing.JPanel();
		intensityCheckBox = new javax.swing.JCheckBox();
		jPanel11 = new javax.swing.JPanel();
		intensityToleranceLabel = new javax.swing.JLabel();
		matchIntensitySlider = new javax.swing.JSlider();
		matchIntensitySpinner = new javax.swing.JSpinner();
		matchIntensityToggle = new javax.swing.JToggleButton();
		paintPanel = new javax.swing.JPanel();
		coveragePanel = new javax.swing.JPanel();
		jPanel5 = new javax.swing.JPanel();
		paintIntensitySlider = new javax.swing.JSlider();
		colourPanel = new javax.swing.JPanel();
		jPanel4 = new javax.swing.JPanel();
		colourField = new javax.swing.JTextField();
		pickToggleButton = new javax.swing.JToggleButton();
		jPanel12 = new javax.swing.JPanel();
		opacitySlider = new javax.swing.JSlider();
		opacityLabel = new javax.swing.JLabel();
		brightnessPanel = new javax.swing.JPanel();
		jPanel9 = new javax.swing.JPanel();
		brightPanel = new javax.swing.JPanel();
		brightnessSlider = new javax.swing.JSlider();
		contPanel = new javax.swing.JPanel();
		contrastSlider = new javax.swing.JSlider();
		patchPanel = new javax.swing.JPanel();
		patchSettingsPanel = new javax.swing.JPanel();
		spacingSpinner = new javax.swing.JSpinner();
		jitterCheckBox = new javax.swing.JCheckBox();
		maskPanel = new javax.swing.JPanel();
		classificationPanel = new javax.swing.JPanel();
		jPanel13 = new javax.swing.JPanel();
		lasSpinner = new javax.swing.JSpinner();
		lasButton = new javax.swing.JButton();
		jPanel8 = new javax.swing.JPanel();
		jPanel3 = new javax.swing.JPanel();
		toolPanel = new javax.swing.JPanel();
		toolCombo = new javax.swing.JComboBox();
		optionsPanel = new javax.swing.JPanel();
		editPanel = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		selectButton = new javax.swing.JToggleButton();
		selectAllButton = new javax.swing.JButton();
		invertModeToggleButton = new javax.swing.JToggleButton();
		paintButton = new javax.swing.JToggleButton();
		brightnessToggleButton = new javax.swing.JToggleButton();
		contrastToggleButton = new javax.swing.JToggleButton();
		patchButton = new javax.swing.JToggleButton();
		clashToggleButton = new javax.swing.JToggleButton();
		currentPanel = new javax.swing.JPanel();
		invertButton = new javax.swing.JButton();
		clearButton = new javax.swing.JButton();
		hideButton = new javax.swing.JToggleButton();

		setLayout(new java.awt.BorderLayout());

		settingsPanel.setMaximumSize(null);

		processPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Process"));
		processPanel.setLayout(new java.awt.BorderLayout(5, 5));

		jPanel14.setLayout(new java.awt.BorderLayout(5, 5));

		jPanel1.setMaximumSize(null);
		// One column of four rows, one per process button.
		jPanel1.setLayout(new java.awt.GridLayout(4, 1, 5, 5));

		copyButton.setText("jButton2");
		copyButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		copyButton.setMaximumSize(null);
		copyButton.setMinimumSize(null);
		copyButton.setPreferredSize(null);
		copyButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jPanel1.add(copyButton);

		deleteButton.setText("jButton1");
		deleteButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		deleteButton.setMaximumSize(null);
		deleteButton.setMinimumSize(null);
		deleteButton.setPreferredSize(null);
		deleteButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jPanel1.add(deleteButton);

		volumeButton.setText("jButton3");
		volumeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		volumeButton.setMaximumSize(null);
		volumeButton.setMinimumSize(null);
		volumeButton.setPreferredSize(null);
		volumeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jPanel1.add(volumeButton);

		profileButton.setText("jButton1");
		profileButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		profileButton.setMaximumSize(null);
		profileButton.setMinimumSize(null);
		profileButton.setPreferredSize(null);
		profileButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jPanel1.add(profileButton);

		jPanel14.add(jPanel1, java.awt.BorderLayout.CENTER);

		jPanel15.setMaximumSize(null);
		// Five label and control pairs laid out in two columns.
		jPanel15.setLayout(new java.awt.GridLayout(5, 2, 5, 5));

		gaussianLabel.setText("Gaussian:");
		gaussianLabel.setMaximumSize(null);
		gaussianLabel.setMinimumSize(null);
		gaussianLabel.setPreferredSize(null);
		jPanel15.add(gaussianLabel);

		gaussianCheckBox.setMaximumSize(null);
		gaussianCheckBox.setMinimumSize(null);
		gaussianCheckBox.setPreferredSize(null);
		jPanel15.add(gaussianCheckBox);

		jLabel4.setText("Radiance Clear View:");
		jLabel4.setMaximumSize(null);
		jLabel4.setMinimumSize(null);
		jLabel4.setPreferredSize(null);
		jPanel15.add(jLabel4);

		// copyPoints reads only the selected index: 0 leaves the Gaussian noise filter at 0, 1
		// means 50 and 2 means 100.
		radianceCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "0", "50", "100" }));
		jPanel15.add(radianceCombo);

		compressionLabel.setText("Compression:");
		compressionLabel.setMaximumSize(null);
		compressionLabel.setMinimumSize(null);
		compressionLabel.setPreferredSize(null);
		jPanel15.add(compressionLabel);

		compressionCombo.setMaximumRowCount(4);
		// The selected index is passed unchanged as compressionMode by copy and profile, so the
		// order of these entries matters.
		compressionCombo.setModel(new DefaultComboBoxModel(new String[] { "VPCR", "VPCX"}));
		compressionCombo.setMaximumSize(null);
		compressionCombo.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				compressionComboItemStateChanged(evt);
			}
		});
		compressionCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				compressionComboActionPerformed(evt);
			}
		});
		jPanel15.add(compressionCombo);

		pSpacingLabel.setText("Decimation:");
		pSpacingLabel.setMaximumSize(null);
		pSpacingLabel.setMinimumSize(null);
		pSpacingLabel.setPreferredSize(null);
		jPanel15.add(pSpacingLabel);

		// Spacing typed in display units up to 10000; copyPoints converts it and divides by 1000.
		pSpacingSpinner.setModel(new javax.swing.SpinnerNumberModel(0.0, 0.0, 10000.0, 1.0));
		pSpacingSpinner.setMaximumSize(null);
		pSpacingSpinner.setMinimumSize(null);
		pSpacingSpinner.setPreferredSize(null);
		jPanel15.add(pSpacingSpinner);

		noiseLabel.setText("Noise:");
		noiseLabel.setMaximumSize(null);
		noiseLabel.setMinimumSize(null);
		noiseLabel.setPreferredSize(null);
		jPanel15.add(noiseLabel);

		// Noise filter has no upper bound and steps by 10; copyPoints converts it and divides by
		// 1000.
		noiseSpinner.setModel(new javax.swing.SpinnerNumberModel(0.0, 0.0, null, 10.0));
		noiseSpinner.setMaximumSize(null);
		noiseSpinner.setMinimumSize(null);
		noiseSpinner.setPreferredSize(null);
		jPanel15.add(noiseSpinner);

		jPanel14.add(jPanel15, java.awt.BorderLayout.NORTH);

		processPanel.add(jPanel14, java.awt.BorderLayout.NORTH);

		settingsPanel.addTab("Process", processPanel);

		matchPanel.setLayout(new java.awt.BorderLayout());

		jPanel10.setLayout(new java.awt.BorderLayout());

		matchColourPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Colour"));
		matchColourPanel.setLayout(new java.awt.BorderLayout(5, 5));

		colourCheckBox.setText("Enable");
		colourCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				colourCheckBoxActionPerformed(evt);
			}
		});
		matchColourPanel.add(colourCheckBox, java.awt.BorderLayout.NORTH);

		matchColourToggle.setText("Pick Colour");
		matchColourToggle.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				matchColourToggleItemStateChanged(evt);
			}
		});
		matchColourPanel.add(matchColourToggle, java.awt.BorderLayout.SOUTH);

		jPanel6.setLayout(new java.awt.BorderLayout());

		// Tolerance runs 0..10 in steps of 1 and starts at 5; its raw value becomes
		// matchColourTolerance when it changes.
		matchColourSlider.setMajorTickSpacing(5);
		matchColourSlider.setMaximum(10);
		matchColourSlider.setMinorTickSpacing(1);
		matchColourSlider.setPaintLabels(true);
		matchColourSlider.setPaintTicks(true);
		matchColourSlider.setSnapToTicks(true);
		matchColourSlider.setToolTipText("Tolerance");
		matchColourSlider.setValue(5);
		matchColourSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				matchColourSliderStateChanged(evt);
			}
		});
		jPanel6.add(matchColourSlider, java.awt.BorderLayout.SOUTH);

		colourToleranceLabel.setText("Tolerance:");
		jPanel6.add(colourToleranceLabel, java.awt.BorderLayout.CENTER);

		matchColourField.setEditable(false);
		matchColourField.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		matchColourField.setMinimumSize(null);
		matchColourField.setPreferredSize(null);
		matchColourField.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				matchColourFieldMouseClicked(evt);
			}
		});
		jPanel6.add(matchColourField, java.awt.BorderLayout.NORTH);

		matchColourPanel.add(jPanel6, java.awt.BorderLayout.CENTER);

		jPanel10.add(matchColourPanel, java.awt.BorderLayout.NORTH);

		matchIntensityPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Intensity"));
		matchIntensityPanel.setLayout(new java.awt.BorderLayout(5, 5));

		intensityCheckBox.setText("Enable");
		intensityCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				intensityCheckBoxActionPerformed(evt);
			}
		});
		matchIntensityPanel.add(intensityCheckBox, java.awt.BorderLayout.NORTH);

		jPanel11.setLayout(new java.awt.BorderLayout());

		intensityToleranceLabel.setText("Tolerance:");
		jPanel11.add(intensityToleranceLabel, java.awt.BorderLayout.CENTER);

		matchIntensitySlider.setMajorTickSpacing(5);
		matchIntensitySlider.setMaximum(10);
		matchIntensitySlider.setMinorTickSpacing(1);
		matchIntensitySlider.setPaintLabels(true);
		matchIntensitySlider.setPaintTicks(true);
		matchIntensitySlider.setSnapToTicks(true);
		matchIntensitySlider.setToolTipText("Tolerance");
		matchIntensitySlider.setValue(5);
		matchIntensitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				matchIntensitySliderStateChanged(evt);
			}
		});
		jPanel11.add(matchIntensitySlider, java.awt.BorderLayout.SOUTH);

		// Range 0..255 matches the masked byte written by the pick listeners.
		matchIntensitySpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
		matchIntensitySpinner.setMinimumSize(null);
		matchIntensitySpinner.setPreferredSize(null);
		matchIntensitySpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				matchIntensitySpinnerStateChanged(evt);
			}
		});
		jPanel11.add(matchIntensitySpinner, java.awt.BorderLayout.NORTH);

		matchIntensityPanel.add(jPanel11, java.awt.BorderLayout.CENTER);

		matchIntensityToggle.setText("Pick Intensity");
		matchIntensityToggle.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				matchIntensityToggleItemStateChanged(evt);
			}
		});
		matchIntensityPanel.add(matchIntensityToggle, java.awt.BorderLayout.PAGE_END);

		jPanel10.add(matchIntensityPanel, java.awt.BorderLayout.SOUTH);

		matchPanel.add(jPanel10, java.awt.BorderLayout.NORTH);

		settingsPanel.addTab("Match", matchPanel);

		paintPanel.setLayout(new java.awt.BorderLayout(5, 5));

		coveragePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Coverage"));
		coveragePanel.setLayout(new java.awt.BorderLayout(5, 5));

		jPanel5.setLayout(new java.awt.BorderLayout(5, 5));

		// No value is set, so the JSlider default of 50 is clamped to the new maximum by
		// setMaximum, giving 10, which becomes a coverage of 100 in the job.
		paintIntensitySlider.setMajorTickSpacing(5);
		paintIntensitySlider.setMaximum(10);
		paintIntensitySlider.setMinorTickSpacing(1);
		paintIntensitySlider.setPaintLabels(true);
		paintIntensitySlider.setPaintTicks(true);
		paintIntensitySlider.setSnapToTicks(true);
		paintIntensitySlider.setToolTipText("Paint Coverage");
		paintIntensitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				paintIntensitySliderStateChanged(evt);
			}
		});
		jPanel5.add(paintIntensitySlider, java.awt.BorderLayout.PAGE_END);

		coveragePanel.add(jPanel5, java.awt.BorderLayout.NORTH);

		paintPanel.add(coveragePanel, java.awt.BorderLayout.NORTH);

		colourPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Selected Colour"));
		colourPanel.setLayout(new java.awt.BorderLayout(5, 5));

		jPanel4.setLayout(new java.awt.BorderLayout(5, 5));

		colourField.setEditable(false);
		colourField.setMinimumSize(null);
		colourField.setPreferredSize(null);
		colourField.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				colourFieldMouseClicked(evt);
			}
		});
		jPanel4.add(colourField, java.awt.BorderLayout.NORTH);

		pickToggleButton.setText("Pick Colour");
		pickToggleButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				pickToggleButtonItemStateChanged(evt);
			}
		});
		jPanel4.add(pickToggleButton, java.awt.BorderLayout.SOUTH);

		jPanel12.setLayout(new java.awt.BorderLayout());

		// The default value is likewise clamped to 10, so the paint alpha starts at 100.
		opacitySlider.setMajorTickSpacing(5);
		opacitySlider.setMaximum(10);
		opacitySlider.setMinorTickSpacing(1);
		opacitySlider.setPaintLabels(true);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setSnapToTicks(true);
		opacitySlider.setToolTipText("Opacity");
		opacitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				opacitySliderStateChanged(evt);
			}
		});
		jPanel12.add(opacitySlider, java.awt.BorderLayout.CENTER);

		opacityLabel.setText("Opacity:");
		jPanel12.add(opacityLabel, java.awt.BorderLayout.NORTH);

		jPanel4.add(jPanel12, java.awt.BorderLayout.CENTER);

		colourPanel.add(jPanel4, java.awt.BorderLayout.NORTH);

		paintPanel.add(colourPanel, java.awt.BorderLayout.CENTER);

		settingsPanel.addTab("Paint", paintPanel);

		brightnessPanel.setLayout(new java.awt.BorderLayout());

		jPanel9.setLayout(new java.awt.BorderLayout());

		brightPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Brightness"));
		brightPanel.setLayout(new java.awt.BorderLayout(5, 5));

		// Centred at 0, so the job starts with no brightness change.
		brightnessSlider.setMajorTickSpacing(5);
		brightnessSlider.setMaximum(10);
		brightnessSlider.setMinimum(-10);
		brightnessSlider.setMinorTickSpacing(1);
		brightnessSlider.setPaintLabels(true);
		brightnessSlider.setPaintTicks(true);
		brightnessSlider.setSnapToTicks(true);
		brightnessSlider.setValue(0);
		brightnessSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				brightnessSliderStateChanged(evt);
			}
		});
		brightPanel.add(brightnessSlider, java.awt.BorderLayout.CENTER);

		jPanel9.add(brightPanel, java.awt.BorderLayout.NORTH);

		contPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Contrast"));
		contPanel.setLayout(new java.awt.BorderLayout(5, 5));

		contrastSlider.setMajorTickSpacing(5);
		contrastSlider.setMaximum(10);
		contrastSlider.setMinimum(-10);
		contrastSlider.setMinorTickSpacing(1);
		contrastSlider.setPaintLabels(true);
		contrastSlider.setPaintTicks(true);
		contrastSlider.setSnapToTicks(true);
		contrastSlider.setValue(0);
		contrastSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				contrastSliderStateChanged(evt);
			}
		});
		contPanel.add(contrastSlider, java.awt.BorderLayout.PAGE_START);

		jPanel9.add(contPanel, java.awt.BorderLayout.SOUTH);

		brightnessPanel.add(jPanel9, java.awt.BorderLayout.NORTH);

		settingsPanel.addTab("Exposure", brightnessPanel);

		patchPanel.setLayout(new java.awt.BorderLayout());

		patchSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Point Spacing (mm)"));
		patchSettingsPanel.setMaximumSize(null);
		patchSettingsPanel.setLayout(new java.awt.GridLayout(2, 1, 5, 5));

		// Starts at 10 with a floor of 0.1 (the float cast makes it about 0.100000001); the
		// handler divides by 1000, so 10 becomes 0.01.
		spacingSpinner.setModel(new javax.swing.SpinnerNumberModel(10.0, (double) 0.1f, null, 1.0));
		spacingSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				spacingSpinnerStateChanged(evt);
			}
		});
		patchSettingsPanel.add(spacingSpinner);

		// Ticked by default; the job's jitter flag changes only when the box is clicked.
		jitterCheckBox.setSelected(true);
		jitterCheckBox.setText("Jitter");
		jitterCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jitterCheckBoxActionPerformed(evt);
			}
		});
		patchSettingsPanel.add(jitterCheckBox);

		patchPanel.add(patchSettingsPanel, java.awt.BorderLayout.NORTH);

		settingsPanel.addTab("Patch", patchPanel);

		maskPanel.setLayout(new java.awt.BorderLayout());
		settingsPanel.addTab("Mask", maskPanel);

		classificationPanel.setLayout(new java.awt.BorderLayout());

		jPanel13.setBorder(javax.swing.BorderFactory.createTitledBorder("LAS Classification"));
		jPanel13.setLayout(new java.awt.BorderLayout());

		// Class 0..255; byteValue keeps the low 8 bits, so 200 is sent as -56 with the same bit
		// pattern.
		lasSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
		jPanel13.add(lasSpinner, java.awt.BorderLayout.CENTER);

		lasButton.setText("Set");
		lasButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				lasButtonActionPerformed(evt);
			}
		});
		jPanel13.add(lasButton, java.awt.BorderLayout.LINE_END);

		classificationPanel.add(jPanel13, java.awt.BorderLayout.NORTH);

		settingsPanel.addTab("Classification", classificationPanel);

		add(settingsPanel, java.awt.BorderLayout.CENTER);

		jPanel8.setLayout(new java.awt.BorderLayout());

		jPanel3.setLayout(new java.awt.BorderLayout(5, 5));

		toolPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Tool Type"));
		toolPanel.setLayout(new java.awt.BorderLayout(5, 5));

		// Placeholder items, replaced by the editors at startup.
		toolCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		toolCombo.setMaximumSize(null);
		toolCombo.setMinimumSize(null);
		toolCombo.setPreferredSize(null);
		toolPanel.add(toolCombo, java.awt.BorderLayout.CENTER);

		jPanel3.add(toolPanel, java.awt.BorderLayout.NORTH);

		optionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));
		optionsPanel.setLayout(new java.awt.BorderLayout(5, 5));
		jPanel3.add(optionsPanel, java.awt.BorderLayout.CENTER);

		jPanel8.add(jPanel3, java.awt.BorderLayout.NORTH);

		editPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Edit"));
		editPanel.setLayout(new java.awt.BorderLayout());

		jPanel2.setMaximumSize(null);
		// Three by three grid for seven edit controls, leaving two cells empty.
		jPanel2.setLayout(new java.awt.GridLayout(3, 3, 5, 5));

		selectButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/select.png")));
		selectButton.setText("Select");
		selectButton.setToolTipText("Select");
		selectButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		selectButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		selectButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				selectButtonItemStateChanged(evt);
			}
		});
		jPanel2.add(selectButton);

		selectAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/selectAll.png")));
		selectAllButton.setText("Select All");
		selectAllButton.setToolTipText("Select All");
		selectAllButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		selectAllButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		selectAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				selectAllButtonActionPerformed(evt);
			}
		});
		jPanel2.add(selectAllButton);

		invertModeToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/invert.png")));
		// Starts disabled; the tool combo listener enables it for every editor except the brush.
		invertModeToggleButton.setEnabled(false);
		invertModeToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		invertModeToggleButton.setLabel("Invert Mode");
		invertModeToggleButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		invertModeToggleButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				invertModeToggleButtonItemStateChanged(evt);
			}
		});
		invertModeToggleButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				invertModeToggleButtonActionPerformed(evt);
			}
		});
		jPanel2.add(invertModeToggleButton);

		paintButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/paint.png")));
		paintButton.setText("Paint");
		paintButton.setToolTipText("Paint");
		paintButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		paintButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		paintButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				paintButtonItemStateChanged(evt);
			}
		});
		jPanel2.add(paintButton);

		brightnessToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/brightness.png")));
		brightnessToggleButton.setText("Brightness");
		brightnessToggleButton.setToolTipText("Brightness");
		brightnessToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		brightnessToggleButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		brightnessToggleButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				brightnessToggleButtonItemStateChanged(evt);
			}
		});
		jPanel2.add(brightnessToggleButton);

		contrastToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/contrast.png")));
		contrastToggleButton.setText("Contrast");
		contrastToggleButton.setToolTipText("Contrast");
		contrastToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		contrastToggleButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		contrastToggleButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				contrastToggleButtonItemStateChanged(evt);
			}
		});
		jPanel2.add(contrastToggleButton);

		patchButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/patch.png")));
		patchButton.setText("Patch");
		patchButton.setToolTipText("Patch");
		// Starts disabled; enabled by the tool combo listener for every editor except the brush.
		patchButton.setEnabled(false);
		patchButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		patchButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		patchButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				patchButtonItemStateChanged(evt);
			}
		});
		jPanel2.add(patchButton);

		clashToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/collision.png")));
		clashToggleButton.setText("Clash");
		clashToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		clashToggleButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		clashToggleButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				clashToggleButtonItemStateChanged(evt);
			}
		});
		jPanel2.add(clashToggleButton);

		editPanel.add(jPanel2, java.awt.BorderLayout.CENTER);

		currentPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Current"));
		currentPanel.setMaximumSize(null);
		currentPanel.setLayout(new java.awt.GridLayout(1, 3, 5, 5));

		invertButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/invert.png")));
		invertButton.setText("Invert");
		invertButton.setToolTipText("Invert Selection");
		invertButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		invertButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		invertButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				invertButtonActionPerformed(evt);
			}
		});
		currentPanel.add(invertButton);

		clearButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/clearSelection.png")));
		clearButton.setText("Clear");
		clearButton.setToolTipText("Clear Selection");
		clearButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		clearButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		clearButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clearButtonActionPerformed(evt);
			}
		});
		currentPanel.add(clearButton);

		hideButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/hide.png")));
		hideButton.setText("Hide");
		hideButton.setToolTipText("Hide Selection");
		hideButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		hideButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		hideButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				hideButtonItemStateChanged(evt);
			}
		});
		currentPanel.add(hideButton);

		editPanel.add(currentPanel, java.awt.BorderLayout.SOUTH);

		jPanel8.add(editPanel, java.awt.BorderLayout.CENTER);

		add(jPanel8, java.awt.BorderLayout.NORTH);
	}

	/**
	 * Sets the global editing flag and deactivates all editors; when activating, it sets the job
	 * type from the first selected mode toggle in the order select, paint, brightness, contrast,
	 * patch, copies invert mode, and then activates only the selected editor. When deactivating,
	 * the selected editor is simply set inactive again.
	 */
	private void activateTool(boolean activate)
	{
		LayoutHelper.setEditing(activate);
		
		for (int i=0;i<toolCombo.getItemCount();i++)
		{
			((PointEditorInterface) toolCombo.getItemAt(i)).setActive(false);
		}
		
		if (activate)
		{
			if (selectButton.isSelected())
			{
				// With Shift already down, the key handler turns this into UNSELECT straight after
				// this call.
				selectionJob.type = SelectionJob.SELECT;
			}
			else if (paintButton.isSelected())
			{
				selectionJob.type = SelectionJob.PAINT;
			}
			else if (brightnessToggleButton.isSelected())
			{
				selectionJob.type = SelectionJob.BRIGHTNESS;
			}
			else if (contrastToggleButton.isSelected())
			{
				selectionJob.type = SelectionJob.CONTRAST;
			}
			else if (patchButton.isSelected())
			{
				selectionJob.type = SelectionJob.PATCH;
			}
			
			// Invert is read from its toggle at each activation as well as by the toggle's own
			// listener.
			selectionJob.invert = invertModeToggleButton.isSelected();
		}
		
		((PointEditorInterface) toolCombo.getSelectedItem()).setActive(activate);
	}
	
	/**
	 * Drops all SelectUndo history, then deletes the selected points inside a history recording; a
	 * DeleteUndo is added only when stopHistoryRecording returns true.
	 */
	private void deletePoints()
	{
		HistoryTracker.removeAllTypesFromHistory(SelectUndo.class);
		
		LayoutHelper.setProcessing(true, Language.getTranslatedText("PointCloud_Edit", "delete"));
		
		XEngine.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 1);
		XEngine.deleteSelectedPoints();
		
		if (XEngine.stopHistoryRecording())
		{
			HistoryTracker.addToHistory(new DeleteUndo());
		}
		
		// Redraws at once so the deleted points vanish before the processing indicator is cleared.
		LayoutHelper.forceRedrawNow();
		LayoutHelper.setProcessing(false, Language.getTranslatedText("PointCloud_Edit", "delete"));
	}
	
	
	/**
	 * Maps a hue fraction to a colour at fixed 0.9 saturation and brightness; the profile passes
	 * 0..0.7, where 0 is red, 0.35 green (126 degrees) and 0.7 blue-violet (252 degrees).
	 */
	private static Color getColor(double power) {
	    double S = 0.9; // Saturation
	    double B = 0.9; // Brightness

	    return Color.getHSBColor((float) power, (float) S, (float) B);
	}
	
	/**
	 * Loads all selected points into memory, asks for range, step and direction, with defaults
	 * taken from SystemSettings and saved back after confirmation. It then fits a plane, colours
	 * each point by its signed distance from that plane, and writes the coloured points to a .vpc
	 * file through KDTreeGenerator while the worker waits.
	 */
	private void profile()
	{
		/**
		 * 1) Get selected points
		 * 2) Calculate plane of points
		 * 3) Colour each point + or - by distance
		 * 4) Group a range of colours by step to give that "contour feel"
		 * 5) Export
		 */

		try
		{
			LayoutHelper.setProcessing(true, Language.getTranslatedText("PointCloud_Edit", "profile"));
			
			SelectedPointsHandler sph = new SelectedPointsHandler(false);
			List<KPoint> points = new ArrayList<>();
			
			// Drains the handler until it reports no more points; null bundles are skipped.
			while (sph.hasMorePoints())
			{
				KPointBundle pb;
				
				if ((pb = sph.getNextPoint()) != null)
				{
					points.add(pb.point);
				}
			}
			
			// One progress step is added per point in the colouring loop below.
			LayoutHelper.setupProgressBar(Language.getTranslatedText("PointCloud_Edit", "profile"), points.size());
			
			double defaultResolution = 0.025;
			double defaultStep = 0;
			boolean redUp = true;
			
			// Stored values are in internal units; they are converted for display with
			// convertMeasurement(..., true) and back with false.
			if (SystemSettings.getAttribute(EditPanel.class, "profile_resolution") != null)
			{
				defaultResolution = Double.parseDouble(SystemSettings.getAttribute(EditPanel.class, "profile_resolution"));
			}
			
			if (SystemSettings.getAttribute(EditPanel.class, "profile_step") != null)
			{
				defaultStep = Double.parseDouble(SystemSettings.getAttribute(EditPanel.class, "profile_step"));
			}
			
			if (SystemSettings.getAttribute(EditPanel.class, "profile_direction") != null)
			{
				redUp = Boolean.parseBoolean(SystemSettings.getAttribute(EditPanel.class, "profile_direction"));
			}
			
			double resolution = -1;
			boolean process = false;
			
			// A parse failure is caught and leaves resolution at -1, so the prompt repeats; Cancel
			// breaks out with process still false, which skips everything below.
			while (resolution == -1)
			{
				try
				{
					process = false;
					String result = JOptionPane.showInputDialog(LayoutHelper.getMainFrame(),Language.getTranslatedText("PointCloud_Edit", "range") + ":", ""+SystemSettings.convertMeasurement(defaultResolution, true));
	
					if (result != null)
					{
						resolution = SystemSettings.convertMeasurement(Double.parseDouble(result), false);
						process = true;
					}
					else
					{
						break;
					}
				}
				catch (Exception e)
				{
					
				}
			}
			
			if (process)
			{
				double step = -1;
				process = false;
				
				// Same retry pattern for the step; Cancel returns at once, and the finally block
				// still clears the processing state.
				while (step == -1)
				{
					try
					{
						process = false;
						String result = JOptionPane.showInputDialog(LayoutHelper.getMainFrame(),Language.getTranslatedText("PointCloud_Edit", "step") + ":", ""+SystemSettings.convertMeasurement(defaultStep, true));
	
						if (result != null)
						{
							step = SystemSettings.convertMeasurement(Double.parseDouble(result), false);
							process = true;
						}
						else
						{
							break;
						}
					}
					catch (Exception e)
					{
						
					}
				}

				if (!process)
				{
					return;
				}
				
				// The step is capped at the range, e.g. range 0.5 and step 1 give step 0.5.
				if (step > resolution)
				{
					step = resolution;
				}
			
				String upString = Language.getTranslatedText("PointCloud_Edit", "up");
				String downString = Language.getTranslatedText("PointCloud_Edit", "down");
				String currentString = upString;
				
				if (!redUp)
				{
					currentString = downString;
				}
				
				String result = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("PointCloud_Edit", "direction") + ":", Language.getTranslatedText("PointCloud_Edit", "profile"), JOptionPane.QUESTION_MESSAGE, Api.resizeIcon(new ImageIcon(getClass().getResource("/icons/profile.png"))), new String[]{upString, downString}, currentString);
				process = false;
				
				if (result != null)
				{
					process = true;
					// Direction is true only when the user picked the translated up string.
					redUp = result.compareTo(upString) == 0;
				}
				
				if (process)
				{				
					/* Save parameter settings */
					SystemSettings.setAttribute(EditPanel.class, "profile_resolution", ""+resolution);
					// Saved only after all three prompts are confirmed, so a cancelled run keeps
					// the previous defaults.
					SystemSettings.setAttribute(EditPanel.class, "profile_step", ""+step);
					SystemSettings.setAttribute(EditPanel.class, "profile_direction", ""+redUp);
					
					/* Cycle the point colour tool out of intensity mode */
					if (pointColourTool.getState() == 2)
					{
						// When the tool reports state 2, setActive(true) is repeated until it
						// reports 0; other states are left unchanged.
						while (pointColourTool.getState() != 0)
						{
							pointColourTool.setActive(true);
						}
					}
	
					List<Vec4> vPoints = new ArrayList<>();
					
					for (KPoint p : points)
					{
						vPoints.add(new Vec4(p.x, p.y, p.z));
					}
					
					// The plane is fitted to all selected points; the copied vector list is
					// dropped right after.
					Plane plane = BeltezaUtils.computePlane(vPoints);
					vPoints = null;
					
					for (KPoint p : points)
					{
						Vec4 pv = new Vec4(p.x, p.y,p.z);
						// Signed distance, so points on either side of the plane get opposite ends
						// of the colour scale.
						double d = plane.distanceTo(pv);
						
						if (step != 0)
						{
							// Snaps toward zero in whole steps: d 0.37 with step 0.1 gives (int)
							// 3.7 = 3, so 0.3, and d -0.37 gives -0.3; a step of 0 keeps the
							// colours continuous.
							d = (int) (d / step) * step;
						}
						
						// Example with range 0.5: d 0.3 gives 0.6, then (0.6 + 1) / 2 = 0.8, then
						// 0.8 * 0.7 = 0.56, so the hue is 0.14 for up and 0.56 for down; distances
						// beyond the range clamp to the ends, and d 0 gives hue 0.35 either way.
						double percentage = Math.min(Math.abs(d) / resolution, 1);
			
						if (d < 0)
						{
							percentage = -percentage;
						}
						
						percentage += 1;
						percentage /= 2;
			
						Color c;
						
						percentage *= 0.7;
						
						if (redUp)
						{
							c = getColor(0.70d - percentage);
						}
						else
						{
							c = getColor(percentage);
						}
						
						// The byte cast keeps the low 8 bits, so a channel of 200 is stored as -56
						// and reads back as 200 when masked.
						p.r = (byte) c.getRed();
						p.g = (byte) c.getGreen();
						p.b = (byte) c.getBlue();
						
						LayoutHelper.incrementProgressBar();
					}
					
					/* Export the coloured points to a point cloud file */
					if (pointCopyChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION)
					{
						File f = pointCopyChooser.getSelectedFile();
						
						// The extension test ignores case: "scan.VPC" is kept, while "scan"
						// becomes "scan.vpc".
						if (!f.getName().toLowerCase().endsWith (".vpc"))
						{
							f = new File(f.getAbsolutePath() + ".vpc");
						}
						
						// The coloured point list is the only input handed to the generator.
						PointBlob pointBlob = new PointBlob(points, false);
						
						FileInterface[] files = new FileInterface[1];
		
						files[0] = pointBlob;
						ProcessDetails processDetails = new ProcessDetails();
						
						// Output goes to the chosen path, colour is enabled, and compression
						// follows the Process tab's combo index.
						processDetails.keepFileNames = false;
						processDetails.outputName = f.getAbsolutePath();
						processDetails.openColour = true;
						processDetails.compressionMode = compressionCombo.getSelectedIndex();
						KDTreeGenerator generator = new KDTreeGenerator(context, files, processDetails, true);
						
						LongRunningProcesses.submitLongRunningProcess(generator);
						
						// The worker polls every 100 ms until the export ends, so doProcessing
						// re-enables its buttons only after the file is written.
						while (!generator.isFinished())
						{
							Api.sleep(100);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and logged; the finally block resets the processing state and
			// progress bar in every case.
			e.printStackTrace();
			LogHelper.logError(getClass(), e.getStackTrace());
		}
		finally
		{
			LayoutHelper.setProcessing(false, Language.getTranslatedText("PointCloud_Edit", "profile"));
			LayoutHelper.setupProgressBar("", 0);
			
			
		}
	}
	
	/**
	 * Builds the convex hull of the selected points, splits it into tetrahedra from the mean point
	 * to each triangular face, and logs the summed volume. The mean of the points lies inside
	 * their hull, so the tetrahedra cover the hull.
	 */
	private void calculateVolume()
	{
		

	try
	{
		
		LayoutHelper.setProcessing(true, Language.getTranslatedText("PointCloud_Edit", "volume"));
		
		SelectedPointsHandler sph = new SelectedPointsHandler(false);
		QuickHull3D hull = new QuickHull3D();
		
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		
		// Used only as a running sum of coordinates before the mean is taken.
		KPoint centerPoint = new KPoint();
		long count = 0;
		while (sph.hasMorePoints())
		{
			KPointBundle pb = sph.getNextPoint();
			
			if (pb != null)
			{
				KPoint p = pb.point;
				
				if (p != null)
				{
					points.add(new Point3d(p.x, p.y, p.z));
					count++;
					
					centerPoint.x += p.x;
					centerPoint.y += p.y;
					centerPoint.z += p.z;
				}
			}
		}
		
		Point3d centerVector = new Point3d(centerPoint.x, centerPoint.y, centerPoint.z);
		// Dividing the sums by count gives the mean point that serves as the common apex.
		centerVector.x /= count;
		centerVector.y /= count;
		centerVector.z /= count;
		System.out.println(centerVector);
		double totalVolume  = 0;
		
		// triangulate splits hull faces into triangles, so every face entry has the three vertex
		// indices the loop reads.
		hull.build(points.toArray(new Point3d[0]));
		hull.triangulate();
		Point3d[] vertices = hull.getVertices();
		int [][] faceIndices = hull.getFaces();
		for (int i=0; i<faceIndices.length;i++) 
		{
			Point3d a = vertices [faceIndices [i][0]];
			Point3d b = vertices [faceIndices [i][1]];
			Point3d c = vertices [faceIndices [i][2]];
			
			totalVolume +=findVolume(centerVector, a, b, c);
		}
		// findVolume converts lengths with convertMeasurement(..., true), so the sum is already in
		// display units and only the label depends on isMetric.
		String appendage = " m^3";

		if(!SystemSettings.isMetric())
		{
			appendage = " ft^3";		
		}
			LogHelper.logMessage("Total Volume: " + totalVolume + appendage);
		
	}
	catch (Exception e)
	{
		e.printStackTrace();
		LogHelper.logError(getClass(), e.getStackTrace());
	}
	
	// Runs after the catch block, so the processing state is also reset after a logged exception.
	LayoutHelper.setProcessing(false, Language.getTranslatedText("PointCloud_Edit", "volume"));
	LayoutHelper.setupProgressBar("", 0);
	
}

	/**
	 * Volume of the tetrahedron with apex center over triangle v1 v2 v3: Heron's formula gives the
	 * area, the height is the apex's distance from the triangle's plane, and V = area * height /
	 * 3. For (0,0,0), (1,0,0), (0,1,0) with apex (0,0,1) and no unit change, sides 1, 1, 1.414
	 * give area 0.5 and height 1, so V is about 0.1667; each call overwrites the shared scratch
	 * fields.
	 */
	public double findVolume(Point3d center, Point3d v1, Point3d v2, Point3d v3) 
	{
			sideA = SystemSettings.convertMeasurement(v1.distance(v2), true);
			sideB = SystemSettings.convertMeasurement(v1.distance(v3), true); 
			sideC = SystemSettings.convertMeasurement(v2.distance(v3), true);
	
			// compute the triangle's centroid
			midPoint = new Point3d(v1.x, v1.y, v1.z);
			midPoint.add(v2);
			midPoint.add(v3);
			
			midPoint.x /= 3.0;
			midPoint.y /= 3.0;
			midPoint.z /= 3.0;
					
			// height of center above the triangle's plane
			Vector3d normal = new Vector3d(), toCenter = new Vector3d();
			// The normal is (v2 - v1) x (v3 - v1) made unit length, and toCenter is then reused
			// for the vector from the centroid to the apex.
			toCenter.sub(v3, v1);
			normal.sub(v2, v1);
			normal.cross(normal, toCenter);
			normal.normalize();
			toCenter.sub(center, midPoint);
			// The absolute value makes the height independent of the face's winding order.
			length = SystemSettings.convertMeasurement(Math.abs(normal.dot(toCenter)), true);
	
			
			// triangle area
			semiPerimeter = 0.5 * (sideA + sideB + sideC);
			// Heron's formula, sqrt(s(s-a)(s-b)(s-c)) with s the half perimeter.
			area = Math.sqrt(semiPerimeter * (semiPerimeter - sideA) 
			* (semiPerimeter - sideB) * (semiPerimeter - sideC));
		
			// calculate volume
			volume = (length * area) / 3;
			return volume;
	}
	
	/**
	 * Asks for a target file, then runs KDTreeGenerator on the selected points with the Process
	 * tab settings and waits until it ends; nothing happens when the dialog is cancelled.
	 */
	private void copyPoints()
	{
		
		try
		{
			if (pointCopyChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION)
			{
				File f = pointCopyChooser.getSelectedFile();
				
					if (!f.getName().toLowerCase().endsWith (".vpc"))
					{
						f = new File(f.getAbsolutePath() + ".vpc");
					}
		
				FileInterface[] files = new FileInterface[1];

				boolean isGaussian = gaussianCheckBox.isSelected();
				files[0] = new SelectedPointsHandler(isGaussian);
				
				ProcessDetails process = new ProcessDetails();
				// Spinner values are in display units and are converted, then divided by 1000; 5
				// becomes 0.005 when the conversion leaves the value unchanged.
				process.spacing = SystemSettings.convertMeasurement(((Double) pSpacingSpinner.getValue()).doubleValue(), false) / 1000.0d;
				process.noiseFilter = SystemSettings.convertMeasurement(((Double) noiseSpinner.getValue()).doubleValue(), false) / 1000.0d;
				process.keepFileNames = false;
				process.compressionMode = compressionCombo.getSelectedIndex();
				
				/* Override noise level if we're messing with saturation */
				if (isGaussian)
				{
					// With Gaussian on, noise resets to 0 unless a radiance level is chosen: index
					// 1 gives max(10, 50) / 100 = 0.5, and index 2 gives max(10, 0) / 100 = 0.1.
					process.noiseFilter = 0;
					if ((radianceCombo.getSelectedIndex()) > 0)
					{
						float val = radianceCombo.getSelectedIndex() == 2?100.0f:50.0f;
						process.noiseFilter = Math.max(10.0f, (100.0f - val)) / 100.0f;
					}
				}
				process.outputName = f.getAbsolutePath();
				KDTreeGenerator generator = new KDTreeGenerator(context, files, process, true);
				
				LongRunningProcesses.submitLongRunningProcess(generator);
				
				// Polls every 100 ms, keeping this worker busy until the export ends.
				while (!generator.isFinished())
				{
					Api.sleep(100);
				}
			}
		}
		finally
		{
			// Clears the processing indicator whether or not a file was chosen or the export
			// threw.
			LayoutHelper.setProcessing(false, "");
		}
	}
	
	/**
	 * Inverts the selection inside a history recording and adds a SelectUndo only when
	 * stopHistoryRecording returns true.
	 */
	private void invertButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_invertButtonActionPerformed
		XEngine.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 0);
		XEngine.invertSelectedPoints();
		
		if (XEngine.stopHistoryRecording())
		{
			HistoryTracker.addToHistory(new SelectUndo());
		}
		LayoutHelper.forceRedraw();
	}//GEN-LAST:event_invertButtonActionPerformed

	private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearButtonActionPerformed
		clearCurrentSelection();
	}//GEN-LAST:event_clearButtonActionPerformed

	/**
	 * Removes earlier selection undo entries, disables the button and marks processing, then
	 * selects on a long-running process; the finally block re-enables the button on the event
	 * thread.
	 */
	private void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectAllButtonActionPerformed
		HistoryTracker.removeAllTypesFromHistory(SelectUndo.class);
		selectAllButton.setEnabled(false);
		LayoutHelper.setProgressBarMaxValue(-1);
		LayoutHelper.setProcessing(true, Language.getTranslatedText("PointCloud_Edit", "selectall"));
		
		LongRunningProcess lrp = new LongRunningProcess()
		{
			
			@Override
			public void run()
			{
				try
				{
					// Refreshes the job first so the match colour and intensity sent below are
					// current.
					initSelectionJob();
					
					// When any clip box is enabled, selection runs once per enabled box, each time
					// after that box's activateXStreamEngine call; otherwise all points are
					// selected in one call.
					boolean clip = false;
					for (ClipBox clipBox : RenderSettings.getClipBoxes())
					{

						if (clipBox.isEnabled())
						{
							clip = true;
							break;
						}
					}
					
					if (clip)
					{
						for (ClipBox clipBox : RenderSettings.getClipBoxes())
						{
							if (clipBox.isEnabled())
							{
								clipBox.activateXStreamEngine();
								// Match bytes are red, green, blue, then intensity in the fourth
								// slot; each int is cut to its low 8 bits, so 200 becomes -56.
								XEngine.activateMatch(	selectionJob.byColour, selectionJob.byIntensity, new byte[] {(byte) selectionJob.matchColour[0], (byte) selectionJob.matchColour[1], (byte) selectionJob.matchColour[2], (byte) selectionJob.matchIntensity},	selectionJob.matchColourTolerance, selectionJob.matchIntensityTolerance);
								XEngine.selectAllPoints();
							}
						}
					}
					else
					{
						XEngine.activateMatch(selectionJob.byColour, selectionJob.byIntensity, new byte[] { (byte)selectionJob.matchColour[0], (byte)selectionJob.matchColour[1], (byte) selectionJob.matchColour[2], (byte) selectionJob.matchIntensity},	selectionJob.matchColourTolerance, selectionJob.matchIntensityTolerance	);
						XEngine.selectAllPoints();
					}
				}
				finally
				{
					LayoutHelper.forceRedraw();
					LayoutHelper.setProcessing(false, "");
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							selectAllButton.setEnabled(true);
						}
					});
				}
			}
		};
		
		LongRunningProcesses.submitLongRunningProcess(lrp);
	}//GEN-LAST:event_selectAllButtonActionPerformed

	/**
	 * Runs only when the toggle becomes selected; deselecting it leaves other toggles and editors
	 * as they are.
	 */
	private void selectButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_selectButtonItemStateChanged
		if (selectButton.isSelected())
		{
			disableEditors(selectButton);
			selectButton.setSelected(true);
		}
	}//GEN-LAST:event_selectButtonItemStateChanged

	/**
	 * Fires on both select and deselect, so every tracked cloud receives the toggle's current hide
	 * state by UID.
	 */
	private void hideButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_hideButtonItemStateChanged
		
		for (PointCloudObject pco : PointCloudTracker.getPointClouds())
		{
			XEngine.setHideSelectedPoints(pco.getUID(), hideButton.isSelected());
		}
		
		LayoutHelper.forceRedraw();
		}//GEN-LAST:event_hideButtonItemStateChanged

	/**
	 * Repeats setActive(true) until getState reports 1 before clearing the other toggles, the same
	 * cycling used by the brightness, contrast and pick toggles.
	 */
	private void paintButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_paintButtonItemStateChanged
		if (paintButton.isSelected())
		{
			/* Ensure we're in colour-picking mode while we paint */
			if (pointColourTool.getState() != 1)
			{
				while (pointColourTool.getState() != 1)
				{
					pointColourTool.setActive(true);
				}
			}
			
			/* Disable any other active editor */
			disableEditors(paintButton);
		}
	}//GEN-LAST:event_paintButtonItemStateChanged

	
	
	/**
	 * Patch needs no change to the colour tool, only exclusivity with the other toggles.
	 */
	private void patchButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_patchButtonItemStateChanged
		if (patchButton.isSelected())
		{
			/* Disable any other active editor */
			disableEditors(patchButton);
		}
		}//GEN-LAST:event_patchButtonItemStateChanged

	private void brightnessToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_brightnessToggleButtonItemStateChanged
		if (brightnessToggleButton.isSelected())
		{
			/* Ensure we're in colour-picking mode while we edit */
			if (pointColourTool.getState() != 1)
			{
				while (pointColourTool.getState() != 1)
				{
					pointColourTool.setActive(true);
				}
			}
			
			/* Disable any other active editor */
			disableEditors(brightnessToggleButton);
		}
	}//GEN-LAST:event_brightnessToggleButtonItemStateChanged

	private void contrastToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_contrastToggleButtonItemStateChanged
		if (contrastToggleButton.isSelected())
		{
			/* Ensure we're in colour-picking mode while we edit */
			if (pointColourTool.getState() != 1)
			{
				while (pointColourTool.getState() != 1)
				{
					pointColourTool.setActive(true);
				}
			}
			
			/* Disable any other active editor */
			disableEditors(contrastToggleButton);
		}
	}//GEN-LAST:event_contrastToggleButtonItemStateChanged

	/**
	 * Jitter reaches the job only through this click handler.
	 */
	private void jitterCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jitterCheckBoxActionPerformed
		selectionJob.jitter = jitterCheckBox.isSelected();
	}//GEN-LAST:event_jitterCheckBoxActionPerformed

	private void spacingSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spacingSpinnerStateChanged
		// Converts the spinner's millimetres by dividing by 1000, so 10.0 becomes 0.01.
		selectionJob.spacing = ((Double) spacingSpinner.getValue()).doubleValue() / 1000d;
	}//GEN-LAST:event_spacingSpinnerStateChanged

	private void contrastSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_contrastSliderStateChanged
		initSelectionJob();
	}//GEN-LAST:event_contrastSliderStateChanged

	private void brightnessSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_brightnessSliderStateChanged
		initSelectionJob();
	}//GEN-LAST:event_brightnessSliderStateChanged

	private void opacitySliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_opacitySliderStateChanged
		initSelectionJob();
	}//GEN-LAST:event_opacitySliderStateChanged

	/**
	 * While selected, the pick listeners follow the cursor over the render view; clearing the
	 * toggle removes them and refreshes the job, which resets the swatch from a hover preview to
	 * the committed colour.
	 */
	private void pickToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_pickToggleButtonItemStateChanged
		if (pickToggleButton.isSelected())
		{
			/* Ensure we're in colour-picking mode while we pick */
			if (pointColourTool.getState() != 1)
			{
				while (pointColourTool.getState() != 1)
				{
					pointColourTool.setActive(true);
				}
			}
			
			/* Disable any other active editor */
			disableEditors(pickToggleButton);
			
			RenderSettings.addMouseListener(pickColourListener);
			RenderSettings.addMouseMotionListener(pickColourMotionListener);
		}
		else
		{
			RenderSettings.removeMouseListener(pickColourListener);
			RenderSettings.removeMouseMotionListener(pickColourMotionListener);
			initSelectionJob();
		}
	}//GEN-LAST:event_pickToggleButtonItemStateChanged

	/**
	 * A double-click opens the colour chooser; Cancel returns null, so the old colour is kept and
	 * reapplied.
	 */
	private void colourFieldMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_colourFieldMouseClicked
		if (evt.getClickCount() == 2)
		{
			Color c = JColorChooser.showDialog(LayoutHelper.getMainFrame(), "", paintColour);
			
			if (c != null)
			{
				paintColour = c;
			}

			colourField.setBackground(paintColour);
			colourField.revalidate();
			initSelectionJob();
		}
	}//GEN-LAST:event_colourFieldMouseClicked

	private void paintIntensitySliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_paintIntensitySliderStateChanged
		initSelectionJob();
	}//GEN-LAST:event_paintIntensitySliderStateChanged

	/**
	 * Cycles the colour tool until it reports state 2 rather than 1, then installs the same pick
	 * listeners as the colour toggles.
	 */
	private void matchIntensityToggleItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_matchIntensityToggleItemStateChanged
		if (matchIntensityToggle.isSelected())
		{
			/* Ensure we're in intensity-picking mode while we pick */
			if (pointColourTool.getState() != 2)
			{
				while (pointColourTool.getState() != 2)
				{
					pointColourTool.setActive(true);
				}
			}
			
			/* Disable any other active editor */
			disableEditors(matchIntensityToggle);
		
			RenderSettings.addMouseListener(pickColourListener);
			RenderSettings.addMouseMotionListener(pickColourMotionListener);
		}
		else
		{
			RenderSettings.removeMouseListener(pickColourListener);
			RenderSettings.removeMouseMotionListener(pickColourMotionListener);
			initSelectionJob();
		}
	}//GEN-LAST:event_matchIntensityToggleItemStateChanged

	/**
	 * The raw 0..10 slider value is used as the tolerance without scaling.
	 */
	private void matchIntensitySliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_matchIntensitySliderStateChanged
		selectionJob.matchIntensityTolerance = matchIntensitySlider.getValue();
	}//GEN-LAST:event_matchIntensitySliderStateChanged

	private void matchIntensitySpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_matchIntensitySpinnerStateChanged
		// The chained assignment keeps the field and the job equal.
		selectionJob.matchIntensity = matchIntensity = (Integer) matchIntensitySpinner.getValue();
	}//GEN-LAST:event_matchIntensitySpinnerStateChanged

	private void intensityCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_intensityCheckBoxActionPerformed
		selectionJob.byIntensity = intensityCheckBox.isSelected();
	}//GEN-LAST:event_intensityCheckBoxActionPerformed

	private void matchColourSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_matchColourSliderStateChanged
		selectionJob.matchColourTolerance = matchColourSlider.getValue();
	}//GEN-LAST:event_matchColourSliderStateChanged

	private void matchColourToggleItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_matchColourToggleItemStateChanged
		if (matchColourToggle.isSelected())
		{
			/* Ensure we're in colour-picking mode while we pick */
			if (pointColourTool.getState() != 1)
			{
				while (pointColourTool.getState() != 1)
				{
					pointColourTool.setActive(true);
				}
			}
			
			/* Disable any other active editor */
			disableEditors(matchColourToggle);
			
			RenderSettings.addMouseListener(pickColourListener);
			RenderSettings.addMouseMotionListener(pickColourMotionListener);
		}
		else
		{
			RenderSettings.removeMouseListener(pickColourListener);
			RenderSettings.removeMouseMotionListener(pickColourMotionListener);
			initSelectionJob();
		}
	}//GEN-LAST:event_matchColourToggleItemStateChanged

	/**
	 * Double-click handling mirrors the paint swatch, but for the match colour.
	 */
	private void matchColourFieldMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_matchColourFieldMouseClicked
		if (evt.getClickCount() == 2)
		{
			Color c = JColorChooser.showDialog(LayoutHelper.getMainFrame(), "", matchColour);
			
			if (c != null)
			{
				matchColour = c;
			}

			matchColourField.setBackground(matchColour);
			matchColourField.revalidate();
			initSelectionJob();
		}
	}//GEN-LAST:event_matchColourFieldMouseClicked

	private void colourCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_colourCheckBoxActionPerformed
		// Colour matching reaches the job only through this click handler.
		selectionJob.byColour = colourCheckBox.isSelected();
	}//GEN-LAST:event_colourCheckBoxActionPerformed

	/**
	 * Left empty; invert mode is handled by the item listener.
	 */
	private void invertModeToggleButtonActionPerformed(ActionEvent e) {
	}
	
	/**
	 * Sets the spinner's LAS class on the selected points inside a history recording on a
	 * long-running process; a PaintUndo is added only when stopHistoryRecording returns true, and
	 * the process removes itself from the list when done.
	 */
	private void lasButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lasButtonActionPerformed

		LongRunningProcess lrp = new LongRunningProcess()
		{

			@Override
			public void run()
			{
				LayoutHelper.setProcessing(true, "");
				try
				{
					XEngine.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 2);
					// byteValue keeps the low 8 bits of the 0..255 value.
					XEngine.setLasValueOnSelectedPoints(((Integer)lasSpinner.getValue()).byteValue());
					if (XEngine.stopHistoryRecording())
					{
						HistoryTracker.addToHistory(new PaintUndo());
					}
					LayoutHelper.forceRedrawNow();
				}
				finally
				{
					LongRunningProcesses.removeLongRunningProcess(this);
					LayoutHelper.setProcessing(false, "");
				}
			}};

		LongRunningProcesses.submitLongRunningProcess(lrp);
	}//GEN-LAST:event_lasButtonActionPerformed

	private void invertModeToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_invertModeToggleButtonItemStateChanged
		// Also read again by activateTool, so a change takes effect at the next Ctrl press.
		selectionJob.invert = invertModeToggleButton.isSelected();
	}//GEN-LAST:event_invertModeToggleButtonItemStateChanged

	private void clashToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_clashToggleButtonItemStateChanged

		// Stored in a static field, so all instances and getClashSelected share it.
		isClashSelected = clashToggleButton.isSelected();

	}//GEN-LAST:event_clashToggleButtonItemStateChanged

	/**
	 * Left empty; the compression index is read directly when copying or profiling.
	 */
	private void compressionComboItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_compressionComboItemStateChanged
	}//GEN-LAST:event_compressionComboItemStateChanged

	private void compressionComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_compressionComboActionPerformed
	}//GEN-LAST:event_compressionComboActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
		private javax.swing.JPanel brightPanel;
		private javax.swing.JPanel brightnessPanel;
		private javax.swing.JSlider brightnessSlider;
		private javax.swing.JToggleButton brightnessToggleButton;
		private javax.swing.JToggleButton clashToggleButton;
		private javax.swing.JPanel classificationPanel;
		private javax.swing.JButton clearButton;
		private javax.swing.JCheckBox colourCheckBox;
		private javax.swing.JTextField colourField;
		private javax.swing.JPanel colourPanel;
		private javax.swing.JLabel colourToleranceLabel;
		private javax.swing.JComboBox compressionCombo;
		private javax.swing.JLabel compressionLabel;
		private javax.swing.JPanel contPanel;
		private javax.swing.JSlider contrastSlider;
		private javax.swing.JToggleButton contrastToggleButton;
		private javax.swing.JButton copyButton;
		private javax.swing.JPanel coveragePanel;
		private javax.swing.JPanel currentPanel;
		private javax.swing.JButton deleteButton;
		private javax.swing.JPanel editPanel;
		private javax.swing.JCheckBox gaussianCheckBox;
		private javax.swing.JLabel gaussianLabel;
		private javax.swing.JToggleButton hideButton;
		private javax.swing.JCheckBox intensityCheckBox;
		private javax.swing.JLabel intensityToleranceLabel;
		private javax.swing.JButton invertButton;
		private javax.swing.JToggleButton invertModeToggleButton;
		private javax.swing.JLabel jLabel4;
		private javax.swing.JPanel jPanel1;
		private javax.swing.JPanel jPanel10;
		private javax.swing.JPanel jPanel11;
		private javax.swing.JPanel jPanel12;
		private javax.swing.JPanel jPanel13;
		private javax.swing.JPanel jPanel14;
		private javax.swing.JPanel jPanel15;
		private javax.swing.JPanel jPanel2;
		private javax.swing.JPanel jPanel3;
		private javax.swing.JPanel jPanel4;
		private javax.swing.JPanel jPanel5;
		private javax.swing.JPanel jPanel6;
		private javax.swing.JPanel jPanel8;
		private javax.swing.JPanel jPanel9;
		private javax.swing.JCheckBox jitterCheckBox;
		private javax.swing.JButton lasButton;
		private javax.swing.JSpinner lasSpinner;
		private javax.swing.JPanel maskPanel;
		private javax.swing.JTextField matchColourField;
		private javax.swing.JPanel matchColourPanel;
		private javax.swing.JSlider matchColourSlider;
		private javax.swing.JToggleButton matchColourToggle;
		private javax.swing.JPanel matchIntensityPanel;
		private javax.swing.JSlider matchIntensitySlider;
		private javax.swing.JSpinner matchIntensitySpinner;
		private javax.swing.JToggleButton matchIntensityToggle;
		private javax.swing.JPanel matchPanel;
		private javax.swing.JLabel noiseLabel;
		private javax.swing.JSpinner noiseSpinner;
		private javax.swing.JLabel opacityLabel;
		private javax.swing.JSlider opacitySlider;
		private javax.swing.JPanel optionsPanel;
		private javax.swing.JLabel pSpacingLabel;
		private javax.swing.JSpinner pSpacingSpinner;
		private javax.swing.JToggleButton paintButton;
		private javax.swing.JSlider paintIntensitySlider;
		private javax.swing.JPanel paintPanel;
		private javax.swing.JToggleButton patchButton;
		private javax.swing.JPanel patchPanel;
		private javax.swing.JPanel patchSettingsPanel;
		private javax.swing.JToggleButton pickToggleButton;
		private javax.swing.JPanel processPanel;
		private javax.swing.JButton profileButton;
		private javax.swing.JComboBox<String> radianceCombo;
		private javax.swing.JButton selectAllButton;
		private javax.swing.JToggleButton selectButton;
		private javax.swing.JTabbedPane settingsPanel;
		private javax.swing.JSpinner spacingSpinner;
		private javax.swing.JComboBox toolCombo;
		private javax.swing.JPanel toolPanel;
		private javax.swing.JButton volumeButton;
	// End of variables declaration//GEN-END:variables

	private class CTRLRenderer extends BeltezaRenderLayer
	{
		/**
		 * Loaded on the first render call, where a GL context is current; if loading fails it
		 * stays null and the next frame tries again.
		 */
		private Texture texture = null;
		
		public CTRLRenderer()
		{
			super(2, true, false);
		}
		
		/**
		 * Draws the Ctrl hint beside the cursor while a mode toggle is on but no gesture is
		 * running; once editing starts the hint is hidden.
		 */
		public void render(GL2 gl, Vec4 eyePoint, boolean picking)
		{
			gl.glColor4f(1, 1, 1, 1);
			
			if (texture == null)
			{
				// Try-with-resources closes the icon stream after the texture is created.
				try (InputStream stream = EditPanel.class.getResourceAsStream("/icons/ctrl.png"))
				{
					texture = TextureIO.newTexture(stream, true, "");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (isToolActive() && !LayoutHelper.isEditing())
			{
				float width = RenderSettings.viewport[2];
				float divider = 0.05f;
				// The shift is 5 percent of the viewport width plus 10, e.g. a 1000-pixel viewport
				// gives 60, applied as -60 in x and 10 in y to the projected cursor position.
				float offset = width * divider + 10;
				GLUtil.renderUserFacingTexture(gl, LocationHelper.project(LocationHelper.getCursorPositionAsVector()).add3(new Vec4(-offset, 10)), texture, divider, 0, 0, true);
			}
		}
	}
	
}
