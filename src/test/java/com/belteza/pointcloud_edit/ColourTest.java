/*
 * Drives the point editing panel's Paint, Exposure, Match and Classification tabs on a 10 by 10
 * grid through the shared Host, then reads each point's bytes back from the engine. Each test
 * loads a fresh grid and resets the panel. It then sets sliders, colours or spinners, strokes or
 * selects in the view with Ctrl held, and compares the bytes with values worked out from the
 * grid's colours (10 i, 10 j, 100; intensity 5 (i + j)). The last test calls
 * SelectionJob.colourPoint directly, first on a job it fills and then on the panel's own job, read
 * by reflection.
 */
package com.belteza.pointcloud_edit;

import static com.belteza.pointcloud_edit.Host.button;
import static com.belteza.pointcloud_edit.Host.click;
import static com.belteza.pointcloud_edit.Host.screen;
import static com.belteza.pointcloud_edit.Host.selected;
import static com.belteza.pointcloud_edit.Host.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.history.HistoryTracker;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.api.xstreamengine.XStreamEngineIf;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.PaintUndo;
import com.belteza.pointcloud_edit.edit.EditPanel;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ColourTest {

	static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	static final XStreamEngineIf engine = XStreamEngineBridge.INSTANCE;
	static EditPanel edit;

	@BeforeAll
	static void open() throws Exception {
		Host.start();
		edit = Host.editPanel();
	}

	/** A fresh grid (colours 10 i, 10 j, 100; intensity 5 (i + j)) as the only cloud. */
	@BeforeEach
	void freshGrid() throws Exception {
		// A new cloud for each test, left as the only enabled one, so edits from earlier tests
		// don't reach the bytes read here; the panel then goes back to its starting settings.
		Host.only(Host.load("colours.txt", Host.grid(10, 1)));
		Host.resetEditPanel(edit);
	}

	static JSlider slider(String tab, int index) {
		return Host.slider(edit, tab, index);
	}

	static Vec4 at(double x, double y) {
		return new Vec4(x, y, 0);
	}

	/** The colours (r, g, b, intensity, class a point) of every point of the grid, in file order. */
	static byte[] colours() {
		// The selection is emptied before and after, so reading colours leaves no points selected
		// for a later stroke or Select All.
		engine.clearSelectedPoints();
		engine.selectAllPoints();
		int n = (int) engine.getSelectedPointsCount();
		byte[] colours = new byte[n * 5];
		engine.getSelectedPoints(new double[n * 3], colours, new float[0], 0, n);
		engine.clearSelectedPoints();
		return colours;
	}

	static int red(byte[] colours, int i, int j) {
		// Point (i, j) is row i * 10 + j of the file, and red is the first of its five bytes; &
		// 0xff reads the signed byte as 0 to 255.
		return colours[(i * 10 + j) * 5] & 0xff;
	}

	/** Double-clicks a colour field and chooses a colour in the chooser that opens. */
	static void chooseColour(JTextField field, Color colour) throws Exception {
		// Sent with invokeLater rather than invokeAndWait: the double-click opens a modal chooser,
		// and invokeAndWait would not return until that dialog closed.
		SwingUtilities.invokeLater(() -> field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 2, false, MouseEvent.BUTTON1)));
		JDialog dialog = Host.dialog();
		Host.onEdt(() -> {
			Host.find(dialog.getContentPane(), JColorChooser.class, c -> true).setColor(colour);
			Host.find(dialog.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		waitFor(() -> !dialog.isShowing());
	}

	static JTextField colourField(String tab) {
		return Host.find(Host.tab(edit, tab), JTextField.class, f -> !f.isEditable());
	}

	/** Chooses the brush, 2.2 across: a grid point and its four neighbours. */
	static void brush() throws Exception {
		Host.chooseEditor(edit, "Brush");
		Host.onEdt(() -> {
			JPanel options = Host.find(edit, JPanel.class, p -> p.getBorder() instanceof TitledBorder && ((TitledBorder) p.getBorder()).getTitle().equals("Options"));
			// The first spinner of Options is the brush size; 2.2 across reaches 1.1 from the
			// centre, taking the four neighbours 1 away but not the diagonals about 1.41 away.
			Host.findAll(options, JSpinner.class).get(0).setValue(2.2);
		});
	}

	/** Toggles a tool and brushes at a grid point with Ctrl held. */
	static void stroke(String tool, Vec4 at) throws Exception {
		brush();
		Host.toggle(button(edit, tool), true);
		Host.holdCtrl(0);
		click(CTRL, screen(at), 1);
		Host.releaseCtrl();
	}

	@Test
	void paintBlendsTheChosenColourIntoThePointsOfTheShapeAtTheOpacity() throws Exception {
		chooseColour(colourField("Paint"), new Color(250, 0, 0));
		// Opacity 5 of the 10 it is reset to blends halfway: red at (5, 5) goes 50 + (250 − 50) /
		// 2 = 150, green 50 goes to 25, and (4, 5) goes 40 + 210 / 2 = 145; (5, 7) lies 2 away,
		// outside the brush, and keeps 50.
		Host.onEdt(() -> slider("Paint", 1).setValue(5));
		// Paint undos are removed first, so the last check proves this stroke recorded one.
		HistoryTracker.removeAllTypesFromHistory(PaintUndo.class);
		stroke("Paint", at(5, 5));
		byte[] colours = colours();
		assertEquals(150, red(colours, 5, 5));
		assertEquals(25, colours[(5 * 10 + 5) * 5 + 1] & 0xff);
		assertEquals(145, red(colours, 4, 5));
		assertEquals(50, red(colours, 5, 7));
		assertEquals(1, PointColourState.of(Host.context));
		assertTrue(HistoryTracker.getHistory().stream().anyMatch(h -> h instanceof PaintUndo));
	}

	@Test
	void coveragePaintsThatShareOfThePoints() throws Exception {
		chooseColour(colourField("Paint"), new Color(255, 255, 255));
		// Coverage 5 of 10, with opacity back at full, should turn exactly half of the 100 points
		// white; a white point is counted by blue reaching 255, since every grid point starts with
		// blue 100.
		Host.onEdt(() -> slider("Paint", 0).setValue(5));
		HistoryTracker.removeAllTypesFromHistory(PaintUndo.class);
		Host.chooseEditor(edit, "Rectangle");
		Host.toggle(button(edit, "Paint"), true);
		Host.holdCtrl(0);
		// Half a spacing outside the first and last grid points, so all 100 points lie inside the
		// rectangle.
		Host.mouse(MouseEvent.MOUSE_PRESSED, CTRL, screen(at(-0.5, -0.5)), 1);
		Host.mouse(MouseEvent.MOUSE_DRAGGED, CTRL, screen(at(9.5, 9.5)), 0);
		Host.mouse(MouseEvent.MOUSE_RELEASED, CTRL, screen(at(9.5, 9.5)), 1);
		waitFor(() -> HistoryTracker.getHistory().stream().anyMatch(h -> h instanceof PaintUndo));
		Host.releaseCtrl();
		byte[] colours = colours();
		int painted = 0;
		for (int i = 0; i < 100; i++) {
			painted += (colours[i * 5 + 2] & 0xff) == 255 ? 1 : 0;
		}
		assertEquals(50, painted);
	}

	@Test
	void pickColourTakesThePaintColourFromThePointClickedAndNothingFromEmptySpace() throws Exception {
		Host.toggle(button(Host.tab(edit, "Paint"), "Pick Colour"), true);
		click(0, screen(at(3, 4)), 1);
		assertEquals(new Color(30, 40, 100), colourField("Paint").getBackground());
		// The tool is set on again before the second pick; (4.5, 4.5) lies between grid points, so
		// the colour picked from (3, 4) stays.
		Host.toggle(button(Host.tab(edit, "Paint"), "Pick Colour"), true);
		click(0, screen(at(4.5, 4.5)), 1);
		assertEquals(new Color(30, 40, 100), colourField("Paint").getBackground());
	}

	@Test
	void brightnessAndContrastChangeThePointsOfTheShapeByTheAmountsSetClamped() throws Exception {
		// Exposure slider 0 at 3 adds 30: red 50 at (5, 5) becomes 80, while (5, 7) outside the
		// brush keeps 50.
		Host.onEdt(() -> slider("Exposure", 0).setValue(3));
		stroke("Brightness", at(5, 5));
		byte[] colours = colours();
		assertEquals(80, red(colours, 5, 5));
		assertEquals(50, red(colours, 5, 7));

		// The expected values fit a stretch by 1.5 about 127.5, truncated and clamped: blue 100 at
		// (2, 2) gives 127.5 − 27.5 × 1.5 = 86.25, so 86, and red 20 falls below 0 and clamps to
		// 0.
		Host.onEdt(() -> slider("Exposure", 1).setValue(5));
		stroke("Contrast", at(2, 2));
		colours = colours();
		assertEquals(0, red(colours, 2, 2));
		assertEquals(86, colours[(2 * 10 + 2) * 5 + 2] & 0xff);
	}

	@Test
	void matchByColourKeepsSelectionAndPaintToPointsWithinTheTolerance() throws Exception {
		Host.toggle(button(Host.tab(edit, "Match"), "Pick Colour"), true);
		click(0, screen(at(4, 4)), 1);
		Host.toggle(Host.findAll(Host.tab(edit, "Match"), JCheckBox.class).get(0), true);
		Host.onEdt(() -> slider("Match", 0).setValue(1));
		Host.onEdt(button(edit, "Select All")::doClick);
		// within 25.5 of (40, 40): red and green 20 to 60
		waitFor(() -> selected() == 25);

		Host.toggle(button(Host.tab(edit, "Match"), "Pick Colour"), true);
		// The match colour becomes (50, 50, 100) and tolerance 0 keeps only that exact colour, so
		// the white stroke turns (5, 5) to 255 but leaves its neighbour (4, 5), red 40, as it was.
		click(0, screen(at(5, 5)), 1);
		Host.onEdt(() -> slider("Match", 0).setValue(0));
		chooseColour(colourField("Paint"), new Color(255, 255, 255));
		stroke("Paint", at(5, 5));
		byte[] colours = colours();
		assertEquals(255, red(colours, 5, 5));
		assertEquals(40, red(colours, 4, 5));
	}

	@Test
	void matchByIntensityPicksInIntensityModeAndKeepsPointsWithinTheTolerance() throws Exception {
		Host.toggle(button(Host.tab(edit, "Match"), "Pick Intensity"), true);
		assertEquals(2, PointColourState.of(Host.context));
		click(0, screen(at(2, 3)), 1);
		JSpinner intensity = Host.find(Host.tab(edit, "Match"), JSpinner.class, s -> true);
		assertEquals(25, intensity.getValue());
		Host.toggle(Host.findAll(Host.tab(edit, "Match"), JCheckBox.class).get(1), true);
		Host.onEdt(() -> slider("Match", 1).setValue(0));
		Host.onEdt(button(edit, "Select All")::doClick);
		// Intensity 25 is i + j = 5, which six grid points have, (0, 5) through (5, 0).
		waitFor(() -> selected() == 6);

		// typed in the spinner; a tolerance of 1 reaches 25 either side but not 30
		Host.onEdt(() -> {
			intensity.setValue(45);
			slider("Match", 1).setValue(1);
		});
		engine.clearSelectedPoints();
		Host.onEdt(button(edit, "Select All")::doClick);
		// Intensities 20 to 70 are i + j from 4 to 14: 100 points less the 10 with i + j of 3 or
		// less and the 10 with 15 or more leaves 80.
		waitFor(() -> selected() == 80);
	}

	@Test
	void classificationSetsTheLasClassOfTheSelectedPoints() throws Exception {
		stroke("Select", at(5, 5));
		assertEquals(5, selected());
		Host.onEdt(() -> Host.find(Host.tab(edit, "Classification"), JSpinner.class, s -> true).setValue(7));
		Host.onEdt(button(edit, "Set")::doClick);
		waitFor(() -> {
			byte[] classes = new byte[5 * 5];
			// Five bytes a selected point: index 4 is the class of the first, index 24 the class
			// of the fifth.
			engine.getSelectedPoints(new double[5 * 3], classes, new float[0], 0, 5);
			return classes[4] == 7 && classes[24] == 7;
		});
		assertEquals(0, colours()[(5 * 10 + 7) * 5 + 4]);
	}

	@Test
	void colourPointAppliesThePaintBrightnessAndContrastFormulas() throws Exception {
		SelectionJob job = new SelectionJob();
		KPoint p = new KPoint();
		p.r = (byte) 200;
		p.g = (byte) 100;
		p.b = 0;
		job.type = SelectionJob.PAINT;
		// The fourth value, 25, mixes in a quarter of the colour: red 200 × 0.75 = 150, green 100
		// × 0.75 = 75, blue 255 × 0.25 = 63.75, stored as 63.
		job.colour = new int[] { 0, 0, 255, 25 };
		job.colourPoint(p);
		assertEquals(150, p.r & 0xff);
		assertEquals(75, p.g & 0xff);
		assertEquals(63, p.b & 0xff);

		// the Exposure tab's sliders fill the panel's job, which the brush, fence and plane hand on
		Field field = EditPanel.class.getDeclaredField("selectionJob");
		field.setAccessible(true);
		SelectionJob panelJob = (SelectionJob) field.get(edit);
		Host.onEdt(() -> slider("Exposure", 0).setValue(3));
		Host.onEdt(() -> slider("Exposure", 1).setValue(-5));
		// +30, clamped; half the distance from mid-grey
		int[][] expected = { { 130, 180, 255 }, { 113, 138, 183 } };
		String[] tools = { "Brightness", "Contrast" };
		for (int i = 0; i < 2; i++) {
			Host.toggle(button(edit, tools[i]), true);
			Host.holdCtrl(0);
			Host.releaseCtrl();
			// The same starting colour each time, so Contrast is not applied on top of the
			// Brightness result.
			p.r = (byte) 100;
			p.g = (byte) 150;
			p.b = (byte) 240;
			panelJob.colourPoint(p);
			assertArrayEquals(expected[i], new int[] { p.r & 0xff, p.g & 0xff, p.b & 0xff }, tools[i]);
		}
	}
}
