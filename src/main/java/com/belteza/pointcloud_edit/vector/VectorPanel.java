/*
 * Builds the settings panel for a vector rendering mode and exports its result as DXF. The toggle
 * button enables the slider and DXF button and, like every slider move, calls updateProperties,
 * which hands the rendering engine the slider value scaled to 0 to 1, or -1 when disabled, and
 * sets RenderSettings.vectorEnabled. The DXF button runs takeShot, which requires an orthographic
 * view and asks for a target file. On a worker thread it then vectorises the current display,
 * unprojects each returned screen line to world vectors, writes them to the file and opens it with
 * each registered data handler that can read it.
 */
package com.belteza.pointcloud_edit.vector;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DXFWriter;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Configures the rendering based on a numeric value.
 * 
 */
public class VectorPanel extends javax.swing.JPanel {

	/**
	 * Save dialog filtered to .dxf; its selected file is both the write target and the file later
	 * handed to the data handlers.
	 */
	private final BeltezaFileChooser chooser = new BeltezaFileChooser(".dxf", VectorPanel.class);
	/**
	 * OSGi context used after export to look up DataObjectHandlerInterface services.
	 */
	private final BundleContext context;

	public VectorPanel(BundleContext context) {
		this.context = context;
		initComponents();

		// Replaces the default texts set by initComponents with translated ones, so it has to run
		// after initComponents.
		filterLabel.setText(Language.getTranslatedText("PointCloud_Edit", "filter") + ":");

		outlineCheckBox.setText(Language.getTranslatedText("PointCloud_Edit", "outline"));
		enableToggleButton.setIcon(Api.resizeIcon(new ImageIcon(VectorTool.class.getClassLoader()
				.getResource("icons/shader_enable.png"))));
		enableToggleButton.setToolTipText(Language.getTranslatedText("PointCloud_Edit", "enable"));
		((TitledBorder) propertiesPanel.getBorder()).setTitle(Language.getTranslatedText("PointCloud_Edit", "settings"));

		//attach actionlistener
		enableToggleButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The slider and DXF button start disabled in initComponents and follow the toggle
				// state from here on.
				dxfButton.setEnabled(enableToggleButton.isSelected());
				slider.setEnabled(enableToggleButton.isSelected());
				updateProperties();
			}
		});

		//add change listener to the slider
		ChangeListener cl = new ChangeListener() {
			public void stateChanged(final ChangeEvent ce) {
				updateProperties();
			}
		};

		slider.addChangeListener(cl);

		dxfButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				takeShot();
			}
		});

	}

	private void updateProperties() {

		// The flag is set first and cleared again only in the disabled branch, so it ends up
		// matching the toggle.
		RenderSettings.vectorEnabled = true;

		if (!enableToggleButton.isSelected()) {
			// When the toggle is on, a slider value of 40 becomes 0.4, since the slider keeps
			// Swing's default 0 to 100 range.
			XStreamEngineBridge.INSTANCE.setupVectorRender(-1f);
			RenderSettings.vectorEnabled = false;
		} else {
			XStreamEngineBridge.INSTANCE.setupVectorRender(slider.getValue() / 100f);
		}

		// Redraws so the new render setting shows at once.
		LayoutHelper.forceRedraw();
	}

	private void takeShot() {

		// The ortho check and the save dialog run later on the event dispatch thread; the export
		// itself runs on the separate thread started below.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				//check if we can make the shot
				if (RenderSettings.isOrtho()) {

					if (chooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {

						new Thread(new Runnable() {

							public void run() {

								// The processing indicator and disabled button mark the export as
								// running; the finally block restores both whether or not an
								// exception occurs.
								LayoutHelper.setProcessing(true, Language.getTranslatedText("PointCloud_Edit", "generating"));
								dxfButton.setEnabled(false);

								try {

									// Vectorises what is currently drawn, passing the outline
									// checkbox state.
									XStreamEngineBridge.INSTANCE.vectoriseDisplay(outlineCheckBox.isSelected());

									//refresh the display
									((LocalViewer) RenderSettings.getRenderingComponent()).setupFrame(-1, -1);
									// The frame is set up again and redrawn immediately after
									// vectorising; the finally block repeats the setupFrame call.
									LayoutHelper.forceRedrawNow();

									try {

										DXFWriter writer = new DXFWriter();

										// The coordinate converter and target file are set up
										// before any line is written.
										writer.setupCoordinateConvertor();

										writer.setupFile(chooser.getSelectedFile());

										//try to find the depth at the center of the enabled clip boxes
										double sampleDepth = 0.9;

										// Sum of the enabled clip box positions; the counter is a
										// double so it can be passed straight to divide3.
										Vec4 samplePoint = Vec4.ZERO;
										double counter = 0;

										for (ClipBox box : RenderSettings.getClipBoxes()) {
											if (box.isEnabled()) {
												samplePoint = samplePoint.add3(box.getPosition());
												counter++;
											}
										}

										 // With no enabled box the counter stays zero, the
										 // division is skipped and the default depth of 0.9 is
										 // kept. Two enabled boxes at (0, 0, 0) and (10, 0, 0)
										 // average to (5, 0, 0), whose projected z becomes the
										 // depth for every unprojected point.
										 if(counter!=0.0) {
											samplePoint = samplePoint.divide3(counter);
											 //get the depth at the location
											 sampleDepth = LocationHelper.project(samplePoint).z;
										 }

										//for every line handle the polygon
										for (int i = 0; i < XStreamEngineBridge.INSTANCE.getVectorLineCount(); i++) {

											// getVectorLine fills an array of 2 * size ints as
											// interleaved x, y pairs, so point t is read from
											// indices 2t and 2t + 1.
											int vectorLineSize = XStreamEngineBridge.INSTANCE.getVectorLineSize(i);

											int[] lineVectors = new int[2 * vectorLineSize];
											XStreamEngineBridge.INSTANCE.getVectorLine(i, lineVectors);

											List<Vec4> vecLines = new ArrayList<Vec4>();
											for (int t = 0; t < vectorLineSize; t++) {
												// The y value is mirrored against viewport[3] before
												// unprojecting: with viewport[3] at 600 a y of 100
												// becomes 500. All points share the one sampled
												// depth.
												Vec4 screenVector = new Vec4(lineVectors[t * 2 + 0], RenderSettings.viewport[3]
														- lineVectors[t * 2 + 1], sampleDepth);

												Vec4 worldVector = LocationHelper.unProject(screenVector);

												vecLines.add(worldVector);
											}

											// Each line is written as its own entry named after
											// its index.
											writer.writeData("Line " + i, vecLines);
										}

										//finish writing
										writer.close();

										//open the newly created file with every handler that can read it
										ServiceReference[] references = context.getAllServiceReferences(
												DataObjectHandlerInterface.class.getName(), null);

										// getAllServiceReferences returns null when no service
										// matches, so the loop then runs over an empty array.
										for (ServiceReference reference : references != null ? references : new ServiceReference[0]) {
											DataObjectHandlerInterface handler = (DataObjectHandlerInterface) context.getService(reference);

											// Handlers that cannot read the file are skipped, but
											// each reference is still released with ungetService
											// below.
											if (handler.canRead(chooser.getSelectedFile())) {
												System.out.println("Opening..." + handler.getName());
												handler.createObjectWithProperties(new File[] { chooser.getSelectedFile() }, Vec4.ZERO,
														null);
											}

											context.ungetService(reference);
										}

									} catch (Exception ef) {
										// Failures while writing or opening are only logged; the
										// finally block still resets the display and button state.
										LogHelper.logError(getClass(), ef.getStackTrace());
									}
								} finally {
									//refresh the display
									((LocalViewer) RenderSettings.getRenderingComponent()).setupFrame(-1, -1);
									LayoutHelper.setProcessing(false, "");
									dxfButton.setEnabled(true);
								}

							}

						}).start();
					}

				} else {
					// Without an orthographic view no file dialog is shown, only this error
					// message.
					JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(),
							Language.getTranslatedText("PointCloud_Edit", "select_ortho"),
							Language.getTranslatedText("PointCloud_Edit", "failed"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		enableToggleButton = new javax.swing.JToggleButton();
		jPanel13 = new javax.swing.JPanel();
		jPanel10 = new javax.swing.JPanel();
		propertiesPanel = new javax.swing.JPanel();
		slider = new javax.swing.JSlider();
		jPanel2 = new javax.swing.JPanel();
		outlineCheckBox = new javax.swing.JCheckBox();
		dxfButton = new javax.swing.JButton();
		filterLabel = new javax.swing.JLabel();

		// The toggle button sits at the top; the properties panel below holds the label on the
		// left, the slider in the center and a row with the outline checkbox and DXF button at the
		// bottom.
		setLayout(new java.awt.BorderLayout());

		add(enableToggleButton, java.awt.BorderLayout.NORTH);

		jPanel13.setLayout(new java.awt.BorderLayout());

		jPanel10.setLayout(new java.awt.BorderLayout());

		// This title is replaced by a translated one in the constructor.
		propertiesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Properties"));
		propertiesPanel.setMinimumSize(new java.awt.Dimension(0, 0));
		propertiesPanel.setLayout(new java.awt.BorderLayout(5, 10));

		slider.setMajorTickSpacing(20);
		slider.setMinorTickSpacing(5);
		slider.setPaintTicks(true);
		slider.setEnabled(false);
		propertiesPanel.add(slider, java.awt.BorderLayout.CENTER);

		jPanel2.setLayout(new java.awt.GridLayout(1, 3, 5, 5));

		outlineCheckBox.setText("Outline");
		jPanel2.add(outlineCheckBox);

		dxfButton.setText("DXF");
		dxfButton.setEnabled(false);
		jPanel2.add(dxfButton);

		propertiesPanel.add(jPanel2, java.awt.BorderLayout.SOUTH);

		filterLabel.setText("Filter:");
		propertiesPanel.add(filterLabel, java.awt.BorderLayout.WEST);

		jPanel10.add(propertiesPanel, java.awt.BorderLayout.NORTH);

		jPanel13.add(jPanel10, java.awt.BorderLayout.CENTER);

		add(jPanel13, java.awt.BorderLayout.CENTER);
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton dxfButton;
	private javax.swing.JToggleButton enableToggleButton;
	private javax.swing.JLabel filterLabel;
	private javax.swing.JPanel jPanel10;
	private javax.swing.JPanel jPanel13;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JCheckBox outlineCheckBox;
	private javax.swing.JPanel propertiesPanel;
	/**
	 * Keeps Swing's default 0 to 100 range, which updateProperties divides by 100.
	 */
	private javax.swing.JSlider slider;

	// End of variables declaration//GEN-END:variables
}
