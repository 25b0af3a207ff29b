/*
 * Tests the point editing panel's selection editors, its whole-selection buttons and the clip box
 * sphere tests by counting selected points after simulated mouse and key input. Three clouds are
 * loaded once: a grid of 100 points, a two-point cloud, and a two-layer cloud whose upper layer
 * sits 0.5 higher and half a step across. Before each test only the grid is enabled and the edit
 * panel is reset through Host, so counts start from the grid alone. Where the count may arrive
 * after the events, the tests wait for it instead of asserting at once.
 */
package com.belteza.pointcloud_edit;

import static com.belteza.pointcloud_edit.Host.button;
import static com.belteza.pointcloud_edit.Host.click;
import static com.belteza.pointcloud_edit.Host.screen;
import static com.belteza.pointcloud_edit.Host.selected;
import static com.belteza.pointcloud_edit.Host.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_api.SelectUndo;
import com.belteza.pointcloud_edit.edit.EditPanel;
import com.belteza.pointcloud_edit.edit.editors.IntersectionTest;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SelectionTest {

	/**
	 * Ctrl is held for each editor stroke in these tests.
	 */
	static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	static PointCloudObject grid, other, layers;
	static EditPanel edit;

	@BeforeAll
	static void load() throws Exception {
		Host.start();
		grid = Host.load("grid.txt", Host.grid(10, 1));
		other = Host.load("other.txt", new double[][] { { 5.5, 5.5, 0 }, { 6.5, 5.5, 0 } });
		// The lower layer has whole x and y from 0 to 9 at z = 0, and the upper layer is offset by
		// 0.5 in x, y and z, giving 200 points in all.
		double[][] rows = new double[200][];
		for (int i = 0; i < 100; i++) {
			rows[i] = new double[] { i / 10, i % 10, 0 };
			rows[100 + i] = new double[] { i / 10 + 0.5, i % 10 + 0.5, 0.5 };
		}
		layers = Host.load("layers.txt", rows);
		edit = Host.editPanel();
	}

	@BeforeEach
	void reset() throws Exception {
		Host.only(grid);
		Host.resetEditPanel(edit);
	}

	/** Chooses the editor, then toggles Select, as a user does. */
	static void choose(String editor) throws Exception {
		Host.chooseEditor(edit, editor);
		Host.toggle(button(edit, "Select"), true);
	}

	static Vec4 at(double x, double y) {
		return new Vec4(x, y, 0);
	}

	/** A spinner of the chosen editor's options panel. */
	static JSpinner spinner(int index) {
		// The options panel is the one with the titled border "Options"; spinners are indexed in
		// the order findAll lists them inside it.
		JPanel options = Host.find(edit, JPanel.class, p -> p.getBorder() instanceof TitledBorder && ((TitledBorder) p.getBorder()).getTitle().equals("Options"));
		return Host.findAll(options, JSpinner.class).get(index);
	}

	@Test
	void brushSelectsThePointsWithinTheBrushAlongTheDragAndShiftUnselects() throws Exception {
		choose("Brush");
		// The counts below treat 2.2 as a width, with a reach of 1.1 from the brush path.
		Host.onEdt(() -> spinner(0).setValue(2.2));
		// Old selection undos are cleared so that the check below shows this stroke added one.
		HistoryTracker.removeAllTypesFromHistory(SelectUndo.class);
		Host.holdCtrl(0);
		Host.mouse(MouseEvent.MOUSE_PRESSED, CTRL, screen(at(2, 2)), 1);
		for (int y = 3; y <= 5; y++) {
			Host.mouse(MouseEvent.MOUSE_DRAGGED, CTRL, screen(at(2, y)), 0);
		}
		Host.mouse(MouseEvent.MOUSE_RELEASED, CTRL, screen(at(2, 5)), 1);
		// Within 1.1 of the path from (2, 2) to (2, 5) lie the four points on it, four on each
		// side at x = 1 and x = 3, and (2, 1) and (2, 6) past its ends.
		assertEquals(4 + 8 + 2, selected());
		assertTrue(HistoryTracker.getHistory().stream().anyMatch(h -> h instanceof SelectUndo));

		Host.holdCtrl(InputEvent.SHIFT_DOWN_MASK);
		// Shift with Ctrl unselects the five points within 1.1 of (2, 3), itself and its four
		// neighbours, which leaves 9.
		click(CTRL | InputEvent.SHIFT_DOWN_MASK, screen(at(2, 3)), 1);
		Host.releaseCtrl();
		assertEquals(14 - 5, selected());
	}

	@Test
	void ctrlWheelScalesTheBrush() throws Exception {
		choose("Brush");
		Host.onEdt(() -> spinner(0).setValue(1.0));
		Host.holdCtrl(0);
		// One positive wheel notch with Ctrl held is expected to take the brush from 1.0 to 0.9.
		Host.onEdt(() -> Host.viewer().dispatchEvent(new MouseWheelEvent(Host.viewer(), MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), CTRL, 10, 10, 0,
				false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		Host.releaseCtrl();
		assertEquals(0.9, (double) spinner(0).getValue(), 1e-6);
	}

	void fence(Vec4... corners) throws Exception {
		choose("Fence");
		Host.fence(corners);
	}

	@Test
	void fenceSelectsThePointsInsideThePolygonAndInvertModeThoseOutside() throws Exception {
		HistoryTracker.removeAllTypesFromHistory(SelectUndo.class);
		fence(at(1.5, 1.5), at(5.5, 1.5), at(5.5, 4.5), at(1.5, 4.5));
		// Inside the fence x runs from 2 to 5 and y from 2 to 4, so 4 times 3 gives 12 points.
		waitFor(() -> selected() == 12);
		Host.releaseCtrl();
		waitFor(() -> HistoryTracker.getHistory().stream().anyMatch(h -> h instanceof SelectUndo));

		Host.only(grid);
		Host.toggle(button(edit, "Invert Mode"), true);
		fence(at(1.5, 1.5), at(5.5, 1.5), at(5.5, 4.5), at(1.5, 4.5));
		// Invert Mode takes the 100 - 12 = 88 points outside the same fence.
		waitFor(() -> selected() == 100 - 12);
		Host.releaseCtrl();
	}

	@Test
	void rectangleSelectsThePointsInsideTheDraggedRectangle() throws Exception {
		choose("Rectangle");
		Host.holdCtrl(0);
		Host.mouse(MouseEvent.MOUSE_PRESSED, CTRL, screen(at(1.5, 1.5)), 1);
		// Only the release corner bounds the rectangle: from (1.5, 1.5) to (4.5, 6.5), x runs from
		// 2 to 4 and y from 2 to 6, which gives 3 times 5 points.
		Host.mouse(MouseEvent.MOUSE_DRAGGED, CTRL, screen(at(3, 4)), 0);
		Host.mouse(MouseEvent.MOUSE_DRAGGED, CTRL, screen(at(4.5, 6.5)), 0);
		Host.mouse(MouseEvent.MOUSE_RELEASED, CTRL, screen(at(4.5, 6.5)), 1);
		waitFor(() -> selected() == 3 * 5);
		Host.releaseCtrl();
	}

	/** Three Ctrl+clicks on grid points with the plane editor; their centre is (13/3, 13/3). */
	static void planeClicks() throws Exception {
		// Ctrl stays held after the clicks, and each caller releases it once the count is in.
		Host.holdCtrl(0);
		for (Vec4 p : new Vec4[] { at(3, 3), at(7, 3), at(3, 7) }) {
			click(CTRL, screen(p), 1);
		}
	}

	@Test
	void planeSelectsThePointsNearThePlaneOfThreeClicksWithinTheSizeItShows() throws Exception {
		Host.only(layers);
		choose("Plane");
		// At 0.5 the upper layer, 0.5 above, stays out; spinner 1 holds 5.0, the side of the
		// square.
		Host.onEdt(() -> spinner(0).setValue(0.5));
		assertEquals(5.0, (double) spinner(1).getValue());
		// a 5 m square about the centre: 2..6 of the lower layer
		planeClicks();
		// 13/3 ± 2.5 spans about 1.83 to 6.83 on both axes.
		waitFor(() -> selected() == 25);
		Host.releaseCtrl();

		// a wider plane takes in the upper layer too: 2.5..6.5
		Host.only(layers);
		Host.onEdt(() -> spinner(0).setValue(2.0));
		planeClicks();
		// At 2.0 the upper layer's 25 points join the lower 25.
		waitFor(() -> selected() == 25 + 25);
		Host.releaseCtrl();
	}

	@Test
	void planeSelectsWithinEachEnabledClipBox() throws Exception {
		// Each box is centred between grid points and takes the 2 by 2 points around it, all
		// within the plane's square, which gives 4 + 4.
		RenderSettings.getClipBoxes().add(new ClipBox(new Vec4(2.5, 2.5, 0), Quaternion.IDENTITY, new Vec4(1, 1, 1), true));
		RenderSettings.getClipBoxes().add(new ClipBox(new Vec4(5.5, 5.5, 0), Quaternion.IDENTITY, new Vec4(1, 1, 1), true));
		choose("Plane");
		planeClicks();
		waitFor(() -> selected() == 4 + 4);
		Host.releaseCtrl();
	}

	void selectAll() throws Exception {
		Host.selectAll(edit);
	}

	@Test
	void selectAllTakesEveryEditablePointButNotMaskedOrDisabledClouds() throws Exception {
		Host.only(grid, other, layers);
		selectAll();
		// The grid, the two-point cloud and both layers together: 100 + 2 + 200.
		assertEquals(100 + 2 + 200, selected());

		// the Mask tab lists the clouds; unticking one keeps it out of the selection
		JCheckBox mask = Host.find(Host.tab(edit, "Mask"), JCheckBox.class, c -> c.getText().equals("other.txt"));
		Host.onEdt(mask::doClick);
		assertTrue(other.isMasked());
		// With the layers cloud disabled and the other cloud masked, only the grid is left to
		// select.
		layers.setEnabled(false);
		Host.onEdt(button(edit, "Clear")::doClick);
		selectAll();
		assertEquals(100, selected());
	}

	@Test
	void anEnabledClipBoxLimitsSelectAllAndTheBrush() throws Exception {
		Quaternion turn = Quaternion.fromAxisAngle(Angle.fromDegrees(45), Vec4.UNIT_Z);
		// An enabled box turned 45 degrees about the vertical at (4, 4), and a disabled box large
		// enough to hold every point, which must limit nothing.
		RenderSettings.getClipBoxes().add(new ClipBox(at(4, 4), turn, new Vec4(1.5, 1.5, 1), true));
		RenderSettings.getClipBoxes().add(new ClipBox(at(8, 8), Quaternion.IDENTITY, new Vec4(9, 9, 9), false));
		selectAll();
		// inside the turned square: |x' | + |y'| form a diamond of half diagonal 1.5 * sqrt(2) about (4, 4)
		int inside = 0;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				// u and v are the offset from (4, 4) turned into the box's own axes, and a point
				// counts when both lie within 1.5.
				double u = ((i - 4) + (j - 4)) / Math.sqrt(2), v = (-(i - 4) + (j - 4)) / Math.sqrt(2);
				inside += Math.abs(u) <= 1.5 && Math.abs(v) <= 1.5 ? 1 : 0;
			}
		}
		assertEquals(inside, selected());
		// The 13 are (4, 4), its eight neighbours, and the four points two steps out along x and
		// y.
		assertEquals(13, inside);

		Host.onEdt(button(edit, "Clear")::doClick);
		choose("Brush");
		// 3.0 gives a reach of 1.5 about the click.
		Host.onEdt(() -> spinner(0).setValue(3.0));
		Host.holdCtrl(0);
		click(CTRL, screen(at(2, 2)), 1);
		Host.releaseCtrl();
		// of the brush's points within 1.5 of (2, 2), only (3, 3) lies in the box
		assertEquals(1, selected());
	}

	@Test
	void invertClearAndHideActOnTheCurrentSelection() throws Exception {
		choose("Brush");
		Host.onEdt(() -> spinner(0).setValue(2.2));
		Host.holdCtrl(0);
		click(CTRL, screen(at(5, 5)), 1);
		Host.releaseCtrl();
		// The five points within 1.1 of (5, 5): the point itself and its four neighbours.
		assertEquals(5, selected());

		Host.onEdt(button(edit, "Invert")::doClick);
		assertEquals(95, selected());
		// Inverting twice brings back the five.
		Host.onEdt(button(edit, "Invert")::doClick);

		Host.toggle(button(edit, "Hide"), true);
		// Hidden points stop counting as selected.
		assertEquals(0, selected());
		selectAll();
		// Select All then takes only the 95 points still shown.
		assertEquals(95, selected());
		Host.toggle(button(edit, "Hide"), false);
		// Showing the five again brings all 100 back as selected.
		assertEquals(100, selected());

		Host.onEdt(button(edit, "Clear")::doClick);
		assertEquals(0, selected());
		// After Clear the history is expected to hold no selection undo.
		assertFalse(HistoryTracker.getHistory().stream().anyMatch(h -> h instanceof SelectUndo));
	}

	@Test
	void intersectionTestAnswersForATurnedBox() {
		// The box is centred at (10, 0, 0) and turned 45 degrees, and the assertions below place
		// its faces 1 from the centre along its own axes.
		ClipBox box = new ClipBox(new Vec4(10, 0, 0), Quaternion.fromAxisAngle(Angle.fromDegrees(45), Vec4.UNIT_Z), new Vec4(1, 1, 1), true);
		Vec4 alongLocalX = new Vec4(Math.sqrt(0.5), Math.sqrt(0.5), 0);
		// A sphere of radius 0.5 at the centre lies wholly inside, and since it touches no face it
		// does not count as intersecting.
		assertTrue(IntersectionTest.sphere_inside_box(box, new Vec4(10, 0, 0), 0.5));
		assertFalse(IntersectionTest.sphere_intersects_box(box, new Vec4(10, 0, 0), 0.5));
		// 1.2 along the box's own x axis crosses its right face; along the world x axis it would lie inside
		Vec4 crossing = new Vec4(10, 0, 0).add3(alongLocalX.multiply3(1.2));
		// At 1.2 out, the sphere spans 0.7 to 1.7 along the box's x axis, across the face at 1.
		assertFalse(IntersectionTest.sphere_inside_box(box, crossing, 0.5));
		assertTrue(IntersectionTest.sphere_intersects_box(box, crossing, 0.5));
		// beyond the sphere's reach it is neither
		assertFalse(IntersectionTest.sphere_inside_box(box, new Vec4(10, 0, 0).add3(alongLocalX.multiply3(2)), 0.5));
		assertFalse(IntersectionTest.sphere_intersects_box(box, new Vec4(10, 0, 0).add3(alongLocalX.multiply3(2)), 0.5));
	}
}
