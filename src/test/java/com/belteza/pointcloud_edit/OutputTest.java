/*
 * Exercises the Process tab's Copy, Delete, Volume and Profile buttons and the Patch tool on small
 * test clouds. It checks the point files they write, what they print, and what they leave in the
 * history and stored settings. Each test starts from a reset panel, a new 10 by 10 grid as the
 * only cloud, and an empty temporary folder, so folder.list() sees only files that test wrote.
 * Buttons are pressed on the event thread, and each test waits for the button to be enabled again
 * before reading results.
 */
package com.belteza.pointcloud_edit;

import static com.belteza.pointcloud_edit.Host.button;
import static com.belteza.pointcloud_edit.Host.click;
import static com.belteza.pointcloud_edit.Host.screen;
import static com.belteza.pointcloud_edit.Host.selected;
import static com.belteza.pointcloud_edit.Host.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.SystemSettings;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_api.DeleteUndo;
import com.belteza.pointcloud_api.SelectUndo;
import com.belteza.pointcloud_edit.edit.EditPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OutputTest {

	static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	static EditPanel edit;
	PointCloudObject cloud;
	File folder;

	@BeforeAll
	static void open() throws Exception {
		Host.start();
		edit = Host.editPanel();
	}

	@BeforeEach
	void freshGrid() throws Exception {
		Host.resetEditPanel(edit);
		cloud = Host.load("output.txt", Host.grid(10, 1));
		Host.only(cloud);
		folder = Files.createTempDirectory("output").toFile();
	}

	@AfterEach
	void metric() {
		// Tests that switch to imperial units set this property; clearing it after each test keeps
		// the next one metric.
		System.clearProperty("belteza.units");
	}

	static Vec4 at(double x, double y) {
		return new Vec4(x, y, 0);
	}

	static void selectAll() throws Exception {
		Host.selectAll(edit);
	}

	/** The point rows of a written point file, after its # line. */
	static List<double[]> rows(File file) throws Exception {
		List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath())) {
			if (!line.startsWith("#")) {
				// Trimmed and split on single spaces; each line not starting with # becomes one
				// row of numbers.
				String[] f = line.trim().split(" ");
				double[] row = new double[f.length];
				for (int i = 0; i < f.length; i++) {
					row[i] = Double.parseDouble(f[i]);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	static String run(String process) throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output printed while the process runs is captured; the finally puts System.out back even
		// if the wait times out.
		System.setOut(new PrintStream(log, true));
		try {
			Host.onEdt(button(edit, process)::doClick);
			waitFor(() -> button(edit, process).isEnabled());
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}

	@Test
	void copyWritesTheSelectedPointsWithTheProcessSettings() throws Exception {
		Host.toggle(button(edit, "Select"), true);
		Host.chooseEditor(edit, "Rectangle");
		Host.toggle(button(edit, "Select"), true);
		Host.holdCtrl(0);
		Host.mouse(MouseEvent.MOUSE_PRESSED, CTRL, screen(at(1.5, 1.5)), 1);
		Host.mouse(MouseEvent.MOUSE_DRAGGED, CTRL, screen(at(3.5, 2.5)), 0);
		Host.mouse(MouseEvent.MOUSE_RELEASED, CTRL, screen(at(3.5, 2.5)), 1);
		// The rectangle from (1.5, 1.5) to (3.5, 2.5) holds only the grid points (2, 2) and (3,
		// 2).
		waitFor(() -> selected() == 2);
		Host.releaseCtrl();
		List<JSpinner> spinners = Host.findAll(Host.tab(edit, "Process"), JSpinner.class);
		Host.onEdt(() -> {
			spinners.get(0).setValue(10.0);
			spinners.get(1).setValue(20.0);
			Host.find(Host.tab(edit, "Process"), JComboBox.class, c -> c.getItemCount() == 2).setSelectedIndex(1);
		});
		Host.onEdt(() -> button(edit, "Copy").doClick());
		Host.chooseFile(new File(folder, "copy"));
		File file = new File(folder, "copy.vpc");
		waitFor(() -> button(edit, "Copy").isEnabled());
		// The spinners' 10 and 20 millimetres are written in metres, and the two-item combo at
		// index 1 writes compression=1.
		assertEquals("# spacing=0.01 noise_filter=0.02 compression=1", Files.readAllLines(file.toPath()).get(0));
		List<double[]> rows = rows(file);
		assertEquals(2, rows.size());
		assertEquals(List.of(2.0, 3.0), List.of(rows.get(0)[0], rows.get(1)[0]));
		// Red of (2, 2) is 10 × 2.
		assertEquals(20, rows.get(0)[3]);

		// imperial units: the spinners are in display units; gaussian overrides the noise filter from the radiance choice
		System.setProperty("belteza.units", "imperial");
		Host.toggle(Host.find(Host.tab(edit, "Process"), JCheckBox.class, c -> true), true);
		Host.onEdt(() -> Host.find(Host.tab(edit, "Process"), JComboBox.class, c -> c.getItemCount() == 3).setSelectedIndex(1));
		Host.onEdt(() -> button(edit, "Copy").doClick());
		Host.chooseFile(new File(folder, "feet.vpc"));
		waitFor(() -> button(edit, "Copy").isEnabled());
		Host.toggle(Host.find(Host.tab(edit, "Process"), JCheckBox.class, c -> true), false);
		// Splitting on spaces and = puts the spacing value at index 2 and the noise filter value
		// at index 4; 10 read as feet is 10 × 0.3048 / 1000 m.
		String[] header = Files.readAllLines(new File(folder, "feet.vpc").toPath()).get(0).split("[ =]");
		assertEquals(10 * 0.3048 / 1000, Double.parseDouble(header[2]), 1e-12);
		assertEquals("0.5", header[4]);
	}

	@Test
	void deleteRemovesTheSelectedPointsAndRecordsIt() throws Exception {
		selectAll();
		HistoryTracker.addToHistory(new SelectUndo());
		Host.onEdt(() -> button(edit, "Delete").doClick());
		waitFor(() -> HistoryTracker.getHistory().stream().anyMatch(h -> h instanceof DeleteUndo));
		// Once the delete is recorded, no SelectUndo is left in the history, including the one
		// added just before; Select All then finds no points.
		assertFalse(HistoryTracker.getHistory().stream().anyMatch(h -> h instanceof SelectUndo));
		selectAll();
		assertEquals(0, selected());
	}

	/** Loads points as the only cloud and selects them all. */
	void selectOnly(double[][] points) throws Exception {
		cloud = Host.load("volume.txt", points);
		Host.only(cloud);
		selectAll();
	}

	@Test
	void volumeLogsTheHullVolumeOfTheSelectedPoints() throws Exception {
		double[][] box = new double[27][];
		for (int i = 0; i < 27; i++) {
			// 27 points on a 3 × 3 × 3 lattice: x 0 to 2, y 0 to 1 in steps of 0.5, z 0 to 3 in
			// steps of 1.5, whose hull is 2 × 1 × 3 = 6.
			box[i] = new double[] { i % 3, i / 3 % 3 * 0.5, i / 9 * 1.5 };
		}
		selectOnly(box);
		String log = run("Volume");
		// The regex keeps the number between "Total Volume: " and " m^3" in the captured output.
		double volume = Double.parseDouble(log.replaceAll("(?s).*Total Volume: ([0-9.E-]+) m\\^3.*", "$1"));
		assertEquals(2 * 1 * 3, volume, 1e-9);

		System.setProperty("belteza.units", "imperial");
		assertTrue(run("Volume").contains(" ft^3"));
	}

	@Test
	void volumeLogsNothingForTooFewOrFlatPoints() throws Exception {
		// Three points enclose no volume, and a 3 × 3 grid at z = 0 is flat.
		selectOnly(new double[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 } });
		assertFalse(run("Volume").contains("Total Volume"));
		selectOnly(Host.grid(3, 1));
		assertFalse(run("Volume").contains("Total Volume"));
	}

	/** A 4 x 4 checkerboard 0.05 (rows 0, 1) or 0.07 (rows 2, 3) above and below the plane z = 0. */
	static double[][] bumps() {
		double[][] rows = new double[16][];
		for (int i = 0; i < 16; i++) {
			int x = i / 4, y = i % 4;
			// x is i / 4 and y is i % 4; the sign alternates like a checkerboard on x + y, so each
			// row has two points above and two below and the heights sum to 0.
			rows[i] = new double[] { x, y, (x < 2 ? 0.05 : 0.07) * ((x + y) % 2 == 0 ? 1 : -1) };
		}
		return rows;
	}

	/** The colour (r, g, b) written for each point, keyed by its height. */
	Map<Double, List<Double>> profile(String range, String step, String direction, String name) throws Exception {
		Host.onEdt(() -> button(edit, "Profile").doClick());
		// The three option panes ask in turn for range, step and direction.
		Host.answer(range);
		Host.answer(step);
		Host.answer(direction);
		Host.chooseFile(new File(folder, name));
		waitFor(() -> button(edit, "Profile").isEnabled());
		Map<Double, List<Double>> colours = new HashMap<>();
		for (double[] row : rows(new File(folder, name + ".vpc"))) {
			// Keyed by height rounded to hundredths, giving the four keys ±0.05 and ±0.07; points
			// at the same height overwrite one another.
			colours.put(Math.round(row[2] * 100) / 100.0, List.of(row[3], row[4], row[5]));
		}
		return colours;
	}

	@Test
	void profileColoursThePointsByTheirDistanceToTheBestFitPlane() throws Exception {
		selectOnly(bumps());
		Map<Double, List<Double>> up = profile("0.1", "0", "Up", "up");
		assertTrue(up.get(0.07).get(0) > up.get(0.07).get(2), "above the plane: red");
		assertTrue(up.get(-0.07).get(2) > up.get(-0.07).get(0), "below the plane: blue");
		assertNotEquals(up.get(0.05), up.get(0.07));
		assertEquals("0.1", SystemSettings.getAttribute(EditPanel.class, "profile_resolution"));

		// a step bands 0.05 and 0.07 together; Down turns the colours round
		Map<Double, List<Double>> down = profile("0.1", "0.04", "Down", "down");
		assertEquals(down.get(0.05), down.get(0.07));
		assertTrue(down.get(0.07).get(2) > down.get(0.07).get(0));
		assertEquals("false", SystemSettings.getAttribute(EditPanel.class, "profile_direction"));
	}

	@Test
	void profileAsksAgainForANumberAndEndsWithNoFileWhenCancelled() throws Exception {
		selectOnly(bumps());
		SystemSettings.setAttribute(EditPanel.class, "profile_resolution", "0.2");
		Host.onEdt(() -> button(edit, "Profile").doClick());
		// The first pane opens on the stored 0.2; "wide" is not a number, so a second range pane
		// follows and takes 0.1.
		assertEquals("0.2", Host.answer("wide").getInitialSelectionValue());
		Host.answer("0.1");
		// Cancelling the step pane ends the process: the stored range stays 0.2 although 0.1 was
		// accepted, and no file is written.
		Host.answer(null);
		waitFor(() -> button(edit, "Profile").isEnabled());
		assertEquals("0.2", SystemSettings.getAttribute(EditPanel.class, "profile_resolution"));
		assertEquals(0, folder.list().length);
	}

	@Test
	void copyDeleteVolumeAndProfileDoNothingWithoutASelection() throws Exception {
		for (String process : new String[] { "Copy", "Delete", "Volume", "Profile" }) {
			assertFalse(run(process).contains("Total Volume"));
		}
		// A pause for any dialog a process might open; none may be showing. Select All then finds
		// all 100 points, so Delete removed nothing.
		Thread.sleep(300);
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof JDialog && w.isShowing());
		}
		selectAll();
		assertEquals(100, selected());
	}

	/** Chooses the editor and toggles Patch, without jitter, at the spacing. */
	void patchWith(String editor, double spacingMillimetres) throws Exception {
		Host.chooseEditor(edit, editor);
		Host.toggle(Host.find(Host.tab(edit, "Patch"), JCheckBox.class, c -> true), false);
		// The spinner takes the spacing in millimetres.
		Host.onEdt(() -> Host.find(Host.tab(edit, "Patch"), JSpinner.class, s -> true).setValue(spacingMillimetres));
		Host.toggle(button(edit, "Patch"), true);
	}

	/** Draws a fence through grid points with Patch toggled. */
	void patchFence(double spacingMillimetres, Vec4... corners) throws Exception {
		patchWith("Fence", spacingMillimetres);
		Host.fence(corners);
	}

	@Test
	void planePatchFillsADiscOfHalfTheSizeItShows() throws Exception {
		patchWith("Plane", 100.0);
		SelectionTest.planeClicks();
		Host.chooseFile(new File(folder, "plane"));
		File file = new File(folder, "plane.vpc");
		waitFor(() -> file.exists() && file.length() > 0);
		Host.releaseCtrl();
		Thread.sleep(300);
		// the options panel shows a Size of 5 m: the patch reaches 2.5 m from the centre of the clicks
		Vec4 center = new Vec4(13 / 3.0, 13 / 3.0, 0);
		double reach = 0;
		for (double[] row : rows(file)) {
			reach = Math.max(reach, new Vec4(row[0], row[1], row[2]).distanceTo3(center));
		}
		// Within 0.05 of 2.5 and never past it.
		assertEquals(2.5, reach, 0.05);
		assertTrue(reach <= 2.5 + 1e-6);
	}

	@Test
	void patchFillsTheFenceWithPointsAtTheSpacing() throws Exception {
		patchFence(100.0, at(1, 1), at(3, 1), at(3, 3), at(1, 3));
		Host.chooseFile(new File(folder, "patch"));
		File file = new File(folder, "patch.vpc");
		// && binds tighter than ||: the wait ends when the file has content and Patch has switched
		// off, or once the file passes 1000 bytes.
		waitFor(() -> file.exists() && file.length() > 0 && !Host.button(edit, "Patch").isSelected() || file.length() > 1000);
		Host.releaseCtrl();
		Thread.sleep(300);
		List<double[]> rows = rows(file);
		// 100 mm spacing over the 2 m square is 20 steps a side, about 400 points; the tolerance
		// of 45 also covers 21 × 21 = 441.
		assertEquals(400, rows.size(), 45);
		for (double[] row : rows) {
			assertTrue(row[0] >= 1 - 1e-9 && row[0] <= 3 + 1e-9 && row[1] >= 1 - 1e-9 && row[1] <= 3 + 1e-9 && Math.abs(row[2]) < 1e-9, row[0] + " " + row[1]);
		}
		// the rows of the patch lie the spacing apart
		double[] xs = rows.stream().mapToDouble(r -> r[0]).distinct().sorted().toArray();
		for (int i = 1; i < xs.length; i++) {
			assertEquals(0.1, xs[i] - xs[i - 1], 1e-4);
		}
	}

	@Test
	void patchWarnsAndSavesNothingWhenTooManyPointsWouldBeMade() throws Exception {
		// 0.1 mm over 2 m is 20000 steps a side, about 4 × 10^8 points, so Patch warns instead of
		// writing.
		patchFence(0.1, at(1, 1), at(3, 1), at(3, 3), at(1, 3));
		JOptionPane warning = Host.answer(JOptionPane.OK_OPTION);
		Host.releaseCtrl();
		assertTrue(warning.getMessage().toString().startsWith("Too many points"));
		Thread.sleep(300);
		assertEquals(0, folder.list().length);
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof JDialog && w.isShowing());
		}
	}
}
