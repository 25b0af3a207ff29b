package com.belteza.pointcloud_edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.example.ExampleHost;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_edit.align.AlignTool;
import com.belteza.pointcloud_edit.edit.EditPanel;
import com.belteza.pointcloud_edit.edit.editors.PointEditorInterface;
import com.belteza.pointcloud_edit.registration.PointCloudRegistrator;
import com.belteza.pointcloud_edit.survey.PointSurvey;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** The example host, started once for all tests as README's start does, with the professional tools constructed behind the edition check. */
final class Host {

	static BundleContext context;
	static JFrame frame;
	static final List<String> activatorTools = new ArrayList<>();
	static PointCloudRegistrator registrator;
	static PointSurvey survey;
	static AlignTool align;
	static final List<PointCloudObject> clouds = new ArrayList<>();

	/**
	 * Synchronized, and it does nothing once context is set, so every test class can call it and
	 * the framework starts only once per JVM.
	 */
	static synchronized void start() throws Exception {
		if (context != null) {
			return;
		}
		context = ExampleHost.startFramework();
		ExampleHost.registerPointColour(context);
		ExampleHost.registerDxfHandler(context);
		ExampleHost.startPlugin(context);
		// These are the names of the tools the plugin itself registered, taken before the three
		// below are added.
		for (ServiceReference<ToolInterface> reference : context.getServiceReferences(ToolInterface.class, null)) {
			activatorTools.add(context.getService(reference).getClass().getSimpleName());
		}
		// the professional branch of Activator, taken by the tests behind the edition check
		registrator = new PointCloudRegistrator(context);
		survey = new PointSurvey(context);
		align = new AlignTool(context);
		for (ToolInterface tool : new ToolInterface[] { registrator, survey, align }) {
			context.registerService(ToolInterface.class, tool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		}
		ExampleHost.fireStartup();
		frame = ExampleHost.showFrame(context);
		// Ready once some toolbar under the frame holds seven components; otherwise waitFor fails
		// after 20 seconds.
		waitFor(() -> find(frame.getContentPane(), JToolBar.class, t -> t.getComponentCount() == 7) != null);
	}

	/** Writes a point file (x y z r g b intensity a row) and loads it as a user opening it would. */
	static PointCloudObject load(String name, double[][] rows) throws Exception {
		// Each call makes a new temporary folder, so loading the same name twice never overwrites
		// an earlier file.
		File file = new File(Files.createTempDirectory("points").toFile(), name);
		StringBuilder text = new StringBuilder("# test points\n");
		for (double[] row : rows) {
			for (double v : row) {
				// Values are written as Java doubles, each followed by a space, such as "10.0 20.0
				// ".
				text.append(v).append(' ');
			}
			text.append('\n');
		}
		Files.writeString(file.toPath(), text);
		PointCloudObject cloud = ExampleHost.loadCloud(context, file);
		// Every loaded cloud is kept here so that only can switch the others off.
		clouds.add(cloud);
		return cloud;
	}

	/** A flat grid of n x n points, spacing apart, starting at the origin, coloured (10 i, 10 j, 100), intensity 5 (i + j). */
	static double[][] grid(int n, double spacing) {
		double[][] rows = new double[n * n][];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				// With n 10 and spacing 1, row 23 is i 2, j 3: position (2, 3, 0), colour (20, 30,
				// 100), intensity 25.
				rows[i * n + j] = new double[] { i * spacing, j * spacing, 0, 10 * i, 10 * j, 100, 5 * (i + j) };
			}
		}
		return rows;
	}

	/** Leaves only these clouds enabled and unmasked, clears the selection and fits the view to them. */
	static void only(PointCloudObject... visible) throws Exception {
		for (PointCloudObject cloud : clouds) {
			// Clouds not passed in are disabled, not removed.
			cloud.setEnabled(List.of(visible).contains(cloud));
			cloud.setMasked(false);
		}
		XStreamEngineBridge.INSTANCE.clearSelectedPoints();
		RenderSettings.getClipBoxes().clear();
		onEdt(() -> ((LocalViewer) RenderSettings.getRenderingComponent()).setupFrame(-1, -1));
	}

	static Component viewer() {
		return RenderSettings.getRenderingComponent();
	}

	/** Where a world point lies in the view, in component coordinates. */
	static Point screen(Vec4 world) {
		Vec4 window = LocationHelper.project(world);
		// Projected y counts up from the bottom of the viewport while component y counts down, so
		// it is taken from the viewport height: 100 in a 600 high view becomes 500.
		return new Point((int) Math.round(window.x), (int) Math.round(RenderSettings.viewport[3] - window.y));
	}

	static void onEdt(Runnable runnable) throws Exception {
		// Runs in place on the event thread, since invokeAndWait throws when called from that
		// thread.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeAndWait(runnable);
		}
	}

	/** Gives the view the keyboard focus, as a click into it does. */
	static void focusView() throws Exception {
		onEdt(() -> viewer().requestFocusInWindow());
		// A short pause lets the focus request take effect before it is checked.
		Thread.sleep(50);
		if (!viewer().hasFocus()) {
			// a closed dialog left the frame inactive: click its status line, as a user would
			Point p = find(frame.getContentPane(), JProgressBar.class, b -> true).getLocationOnScreen();
			Robot robot = new Robot();
			robot.mouseMove(p.x + 5, p.y + 5);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.waitForIdle();
			onEdt(() -> viewer().requestFocusInWindow());
		}
		waitFor(() -> viewer().hasFocus());
	}

	static void key(int id, int modifiers, int keyCode) throws Exception {
		onEdt(() -> viewer().dispatchEvent(new KeyEvent(viewer(), id, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	static void mouse(int id, int modifiers, Point at, int clicks) throws Exception {
		// Moves carry no button; presses and drags report button 1 as held, while releases and
		// clicks do not.
		int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		int mods = modifiers | (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0);
		onEdt(() -> viewer().dispatchEvent(new MouseEvent(viewer(), id, System.currentTimeMillis(), mods, at.x, at.y, clicks, false, button)));
	}

	/** A left click whose handling opens a modal dialog: sent without waiting for it. */
	static void clickLater(Point at) {
		// Queued with invokeLater and not waited on, so the test thread stays free while the modal
		// dialog blocks the event thread.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
			SwingUtilities.invokeLater(() -> viewer().dispatchEvent(new MouseEvent(viewer(), id, System.currentTimeMillis(), 0, at.x, at.y, 1, false, MouseEvent.BUTTON1)));
		}
	}

	/** A left click (press, release, click) at a point of the view. */
	static void click(int modifiers, Point at, int clicks) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, modifiers, at, clicks);
		mouse(MouseEvent.MOUSE_RELEASED, modifiers, at, clicks);
		mouse(MouseEvent.MOUSE_CLICKED, modifiers, at, clicks);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms for up to 20 s and fails the test on timeout; the condition runs on
		// the calling thread.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
		// The pause and the empty event-thread task let events queued by the change finish before
		// this returns.
		Thread.sleep(50);
		onEdt(() -> {
		});
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		// Depth first in component order; the first match wins, and null means there is none.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		// Same depth-first order as find, so index arguments such as slider's count in this order.
		List<T> all = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				all.add(type.cast(c));
			}
			if (c instanceof Container) {
				all.addAll(findAll((Container) c, type));
			}
		}
		return all;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The page of a tabbed pane under root with this title. */
	static Container tab(Container root, String title) {
		// A title present in no tabbed pane leaves tabs null and fails here.
		JTabbedPane tabs = find(root, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
		return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
	}

	/** Switches a toolbar tool on or off as a user's click on its button does, and answers its editor panel's container. */
	static Container toolPanel(String name, boolean on) throws Exception {
		AbstractButton button = button(frame.getContentPane(), name);
		// Clicks only on a mismatch, so asking for the current state does nothing.
		if (button.isSelected() != on) {
			onEdt(button::doClick);
		}
		onEdt(() -> {
		});
		return frame.getContentPane();
	}

	/** Opens the point editing tool and answers its panel. */
	static EditPanel editPanel() throws Exception {
		toolPanel("Point Editing", true);
		return find(frame.getContentPane(), EditPanel.class, p -> true);
	}

	/** Puts the point editing settings back as they start: no Ctrl, no modes, no matching, full paint, no exposure change. */
	static void resetEditPanel(EditPanel edit) throws Exception {
		releaseCtrl();
		toggle(button(edit, "Invert Mode"), false);
		toggle(button(edit, "Hide"), false);
		for (JCheckBox box : findAll(tab(edit, "Match"), JCheckBox.class)) {
			toggle(box, false);
		}
		onEdt(() -> {
			slider(edit, "Paint", 0).setValue(10);
			slider(edit, "Paint", 1).setValue(10);
			slider(edit, "Exposure", 0).setValue(0);
			slider(edit, "Exposure", 1).setValue(0);
			slider(edit, "Match", 0).setValue(5);
			slider(edit, "Match", 1).setValue(5);
		});
	}

	static JSlider slider(EditPanel edit, String tab, int index) {
		return findAll(tab(edit, tab), JSlider.class).get(index);
	}

	/** Chooses an editor (Brush, Fence, Plane, Rectangle) in the point editing tool's combo. */
	@SuppressWarnings("unchecked")
	static void chooseEditor(EditPanel edit, String name) throws Exception {
		// The combo is picked out as the one with four items whose first is an editor; a name that
		// is not listed leaves the choice unchanged.
		JComboBox<Object> combo = find(edit, JComboBox.class, c -> c.getItemCount() == 4 && c.getItemAt(0) instanceof PointEditorInterface);
		onEdt(() -> {
			for (int i = 0; i < combo.getItemCount(); i++) {
				if (combo.getItemAt(i).toString().equals(name)) {
					combo.setSelectedIndex(i);
				}
			}
		});
		// The empty task waits until the events caused by the selection have run.
		onEdt(() -> {
		});
	}

	/** Selects (or unselects) a toggle button as a user's click does. */
	static void toggle(AbstractButton button, boolean on) throws Exception {
		if (button.isSelected() != on) {
			onEdt(button::doClick);
		}
		onEdt(() -> {
		});
	}

	static void holdCtrl(int extraModifiers) throws Exception {
		// The view is focused before the Ctrl press is sent to it.
		focusView();
		key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK | extraModifiers, KeyEvent.VK_CONTROL);
	}

	static void releaseCtrl() throws Exception {
		key(KeyEvent.KEY_RELEASED, 0, KeyEvent.VK_CONTROL);
	}

	/** Clicks the corners of a fence with Ctrl held, double-clicking the last one. */
	static void fence(Vec4... corners) throws Exception {
		holdCtrl(0);
		for (Vec4 corner : corners) {
			click(InputEvent.CTRL_DOWN_MASK, screen(corner), 1);
		}
		// After its single click, the last corner gets a second click with a count of 2.
		click(InputEvent.CTRL_DOWN_MASK, screen(corners[corners.length - 1]), 2);
	}

	/** Selects every editable point with the Select All button. */
	static void selectAll(EditPanel edit) throws Exception {
		onEdt(button(edit, "Select All")::doClick);
		// The Select All button becoming enabled again marks the end of the run.
		waitFor(() -> button(edit, "Select All").isEnabled());
	}

	static long selected() {
		return XStreamEngineBridge.INSTANCE.getSelectedPointsCount();
	}

	/** Waits for the next modal dialog. */
	static JDialog dialog() throws Exception {
		final JDialog[] found = new JDialog[1];
		waitFor(() -> {
			// The first showing dialog wins, so a caller must wait for any earlier dialog to close
			// first.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					found[0] = (JDialog) w;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Answers the next option pane: OK with this input (null: cancel); returns the pane. */
	static JOptionPane answer(Object input) throws Exception {
		JDialog dialog = dialog();
		JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class, p -> true);
		onEdt(() -> {
			// The input is set before the value, since setting the value closes the pane; null
			// skips the input and cancels.
			if (input != null) {
				pane.setInputValue(input);
			}
			pane.setValue(input == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
		});
		waitFor(() -> !dialog.isShowing());
		return pane;
	}

	/** Chooses a file in the next file chooser dialog. */
	static void chooseFile(File file) throws Exception {
		JDialog dialog = dialog();
		JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		waitFor(() -> !dialog.isShowing());
	}
}
