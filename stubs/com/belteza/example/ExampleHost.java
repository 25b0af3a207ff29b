// Example host: does the host program's part for the PointCloud_Edit plug-in, and no more. It starts an embedded Apache
// Felix framework, registers the host's point colour tool, starts the plug-in's Activator, fires the startup listeners,
// loads the point files named on the command line as clouds, and shows the main frame (toolbar, editor area, status
// line, and the view). Tests call the steps one by one.
package com.belteza.example;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud.PointCloudTool;
import com.belteza.pointcloud_edit.Activator;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

public class ExampleHost {

	/** Starts an embedded Felix framework with its storage in a temporary folder. */
	public static BundleContext startFramework() throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new Felix(config);
		framework.start();
		return framework.getBundleContext();
	}

	public static PointCloudTool.PointColour registerPointColour(BundleContext context) {
		PointCloudTool.PointColour tool = new PointCloudTool.PointColour();
		context.registerService(ToolInterface.class, tool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		return tool;
	}

	/** Opens .dxf files by registering a data object named after each file. */
	public static void registerDxfHandler(final BundleContext context) {
		context.registerService(DataObjectHandlerInterface.class, new DataObjectHandlerInterface() {
			@Override
			public boolean canRead(File file) {
				return file.getName().toLowerCase().endsWith(".dxf");
			}

			@Override
			public String getName() {
				return "DXF";
			}

			@Override
			public void createObjectWithProperties(File[] files, Vec4 location, Object properties) {
				for (File file : files) {
					DataObject object = new DataObject(file.getName());
					object.setLocationAsVec4(location);
					context.registerService(DataObject.class, object, null);
				}
			}
		}, null);
	}

	public static void startPlugin(BundleContext context) throws Exception {
		new Activator().start(context);
	}

	public static void fireStartup() {
		Api.fireStartupListeners();
	}

	/** Loads a point file as a cloud and registers it, as a user opening a file does. */
	public static PointCloudObject loadCloud(BundleContext context, File file) throws IOException {
		PointCloudObject cloud = PointCloudObject.load(file);
		context.registerService(DataObject.class, cloud, null);
		((LocalViewer) RenderSettings.getRenderingComponent()).setupFrame(-1, -1);
		return cloud;
	}

	/** Shows the main frame: a toolbar button per tool service, the editor area, the view and the status line. */
	public static JFrame showFrame(final BundleContext context) throws Exception {
		final JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame("PointCloud_Edit example host");
			final JToolBar toolbar = new JToolBar();
			JPanel editorArea = new JPanel(new BorderLayout());
			editorArea.setPreferredSize(new Dimension(340, 700));
			JLabel status = new JLabel(" ");
			JProgressBar progress = new JProgressBar();
			JPanel statusPanel = new JPanel(new BorderLayout());
			statusPanel.add(status, BorderLayout.CENTER);
			statusPanel.add(progress, BorderLayout.EAST);
			LayoutHelper.setup(frame[0], editorArea, status, progress);
			frame[0].add(toolbar, BorderLayout.NORTH);
			frame[0].add(editorArea, BorderLayout.WEST);
			frame[0].add(RenderSettings.getRenderingComponent(), BorderLayout.CENTER);
			frame[0].add(statusPanel, BorderLayout.SOUTH);
			new ServiceTracker<ToolInterface, ToolInterface>(context, ToolInterface.class, null) {
				@Override
				public ToolInterface addingService(ServiceReference<ToolInterface> reference) {
					final ToolInterface tool = super.addingService(reference);
					final JToggleButton button = new JToggleButton(tool.getName(), tool.getIcon());
					button.addActionListener(e -> tool.setActive(button.isSelected()));
					tool.addPropertyChangeListener(e -> {
						if ("active".equals(e.getPropertyName())) {
							SwingUtilities.invokeLater(() -> button.setSelected((Boolean) e.getNewValue()));
						}
					});
					SwingUtilities.invokeLater(() -> {
						toolbar.add(button);
						toolbar.revalidate();
					});
					return tool;
				}
			}.open();
			frame[0].setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame[0].setSize(1200, 800);
			frame[0].setVisible(true);
			RenderSettings.getRenderingComponent().requestFocusInWindow();
		});
		return frame[0];
	}

	public static void main(String[] args) throws Exception {
		BundleContext context = startFramework();
		registerPointColour(context);
		registerDxfHandler(context);
		startPlugin(context);
		fireStartup();
		for (String arg : args) {
			loadCloud(context, new File(arg));
		}
		showFrame(context);
	}
}
