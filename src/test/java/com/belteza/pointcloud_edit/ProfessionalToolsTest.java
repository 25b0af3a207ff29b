/*
 * Drives the host's registration, survey and alignment tools through their panels and simulated
 * mouse and key input, then checks where the clouds end up. Test clouds are built as coordinate
 * rows and loaded through Host. Each check maps an original row to its present position with now,
 * which applies the cloud's current rotation and location to the row's offset from where the cloud
 * was loaded. The Point Editing panel is switched off once before the tests. Each tool panel is
 * switched off and on again before use, and Host.only picks the clouds each step works with.
 */
package com.belteza.pointcloud_edit;

import static com.belteza.pointcloud_edit.Host.button;
import static com.belteza.pointcloud_edit.Host.click;
import static com.belteza.pointcloud_edit.Host.screen;
import static com.belteza.pointcloud_edit.Host.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.Api;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_edit.registration.RegistrationVisualiser;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.WWMath;

import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The three professional tools, constructed and registered by Host behind the edition check. */
class ProfessionalToolsTest {

	/**
	 * Modifier mask for a held Shift, with which the coarse registration clicks pick their points.
	 */
	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		Host.toolPanel("Point Editing", false);
	}

	/** A bumpy surface, 15 x 15 points 0.5 apart, moved by a rotation about its first point and a translation. */
	static double[][] surface(Quaternion turn, Vec4 shift) {
		// Row i lies at step i / 15 along x and step i % 15 along y, so index 0 is the corner at
		// the origin, 112 is the centre (3.5, 3.5) and 224 is the far corner (7, 7).
		double[][] rows = new double[225][];
		for (int i = 0; i < 225; i++) {
			// Height is sin(x) times cos(0.35 per step of i % 15). The turn is applied before the
			// shift, and point 0 sits at the origin before both, so the turn is about that point.
			Vec4 p = new Vec4(i / 15 * 0.5, i % 15 * 0.5, Math.sin(i / 15 * 0.5) * Math.cos(i % 15 * 0.35)).transformBy3(turn).add3(shift);
			rows[i] = new double[] { p.x, p.y, p.z };
		}
		return rows;
	}

	/** Where a point that was at 'original' when the cloud was loaded lies now. */
	static Vec4 now(PointCloudObject cloud, Vec4 loadedLocation, Vec4 original) {
		// Removes the location the cloud had when loaded, turns the offset by the cloud's present
		// rotation and adds its present location; for an untouched cloud the result is 'original'
		// itself.
		return original.subtract3(loadedLocation).transformBy3(cloud.getRotationQuaternion()).add3(cloud.getLocationAsVec4());
	}

	static Vec4 row(double[][] rows, int i) {
		return new Vec4(rows[i][0], rows[i][1], rows[i][2]);
	}

	/**
	 * Switching the panel off before on opens it afresh for each run; tab 0 is used for the
	 * automated refine and tab 1 for the coarse pick.
	 */
	static Container registration(PointCloudObject object, int tab) throws Exception {
		Host.toolPanel("Register Point Cloud", false);
		Container panel = Host.toolPanel("Register Point Cloud", true);
		Host.onEdt(() -> {
			Host.find(panel, JTabbedPane.class, t -> t.indexOfTab("Coarse") >= 0).setSelectedIndex(tab);
			// The cloud to move is chosen in the combo whose first entry is a data object.
			Host.find(panel, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof com.belteza.api.data.DataObject).setSelectedItem(object);
		});
		return panel;
	}

	/** Shift-clicks reference points, then object points, and registers. */
	static void coarse(Container panel, double[][] reference, double[][] object, int... indices) throws Exception {
		// Pairs are made by order, the n-th reference click matching the n-th object click, so
		// both loops walk the same indices.
		for (int i : indices) {
			click(SHIFT, screen(row(reference, i)), 1);
		}
		// Object points are picked only while this toggle is on, and it is switched off again
		// before Register.
		Host.toggle(button(panel, "Select Object Points"), true);
		for (int i : indices) {
			click(SHIFT, screen(row(object, i)), 1);
		}
		Host.toggle(button(panel, "Select Object Points"), false);
		Host.onEdt(button(panel, "Register")::doClick);
	}

	@Test
	void automatedRegistrationBringsATurnedAndMovedCopyBack() throws Exception {
		double[][] reference = surface(Quaternion.IDENTITY, Vec4.ZERO);
		// a turn that takes more than one iteration
		double[][] copy = surface(Quaternion.fromAxisAngle(Angle.fromDegrees(6), new Vec4(0.3, 0.5, 1)), new Vec4(0.2, -0.15, 0.1));
		PointCloudObject fixed = Host.load("reference.txt", reference);
		PointCloudObject moved = Host.load("copy.txt", copy);
		// The copy's location at load is kept so now can follow its points after the move.
		Vec4 loaded = moved.getLocationAsVec4();
		Host.only(fixed, moved);

		// the refine: choose the cloud, click where, and iterate to the target error
		Container panel = registration(moved, 0);
		// The radius spinner is found by its starting value 2.0, then raised to 6.0 before
		// processing.
		JSpinner radius = Host.find(panel, JSpinner.class, s -> s.getValue().equals(2.0));
		Host.onEdt(() -> radius.setValue(6.0));
		// Queued rather than run and awaited, so the test thread is free to answer the dialog that
		// follows with the cloud to move.
		SwingUtilities.invokeLater(button(Host.frame.getContentPane(), "Process")::doClick);
		Host.answer(moved);
		// While the refine waits for its click, the moved cloud is expected to be disabled.
		assertFalse(moved.isEnabled());
		// Point 112, the centre of the reference surface, is the spot clicked.
		click(0, screen(row(reference, 112)), 1);
		JTextArea report = Host.find(panel, JTextArea.class, a -> true);
		waitFor(() -> report.getText().contains("Time Taken"));
		// The greedy (?s).* skips to the last "Error:" line, so the figure checked is the final
		// iteration's error, in centimetres.
		String last = report.getText().replaceAll("(?s).*\nError: ([0-9.]+)cm.*", "$1");
		assertTrue(Double.parseDouble(last) < 0.1, report.getText());
		assertTrue(report.getText().startsWith("Iteration (1) Error: "));
		assertTrue(report.getText().contains("Iteration (2)"));
		for (int i = 0; i < 225; i++) {
			// Every copied point must end within 0.0005 of its reference twin.
			assertTrue(now(moved, loaded, row(copy, i)).distanceTo3(row(reference, i)) < 0.0005, "point " + i);
		}
		// The refine is also expected to leave a RegistrationVisualiser layer in the model.
		assertTrue(Api.getWorldWindow().getModel().getLayers().stream().anyMatch(l -> l instanceof RegistrationVisualiser));
		Host.toolPanel("Register Point Cloud", false);
	}

	@Test
	void coarseRegistrationWithOnePairMovesAndWithTwoOrThreeAlsoTurns() throws Exception {
		double[][] reference = surface(Quaternion.IDENTITY, Vec4.ZERO);
		// The copy is turned -50 degrees about the vertical and shifted by (-12, 3, 0), far from
		// the reference.
		double[][] copy = surface(Quaternion.fromAxisAngle(Angle.fromDegrees(-50), Vec4.UNIT_Z), new Vec4(-12, 3, 0));
		PointCloudObject fixed = Host.load("fixed.txt", reference);
		PointCloudObject moved = Host.load("one.txt", copy);
		Vec4 loaded = moved.getLocationAsVec4();
		Host.only(fixed, moved);
		// With one pair, point 100 at (3, 5) is moved onto exactly, and the rotation stays the
		// identity.
		coarse(registration(moved, 1), reference, copy, 100);
		assertTrue(now(moved, loaded, row(copy, 100)).distanceTo3(row(reference, 100)) < 1e-9);
		assertEquals(Quaternion.IDENTITY, moved.getRotationQuaternion());

		moved = Host.load("two.txt", copy);
		loaded = moved.getLocationAsVec4();
		Host.only(fixed, moved);
		// Two pairs at opposite corners, 0 and 224, fix the turn as well; both must land within
		// 0.005.
		coarse(registration(moved, 1), reference, copy, 0, 224);
		assertTrue(now(moved, loaded, row(copy, 0)).distanceTo3(row(reference, 0)) < 0.005);
		assertTrue(now(moved, loaded, row(copy, 224)).distanceTo3(row(reference, 224)) < 0.005);

		moved = Host.load("three.txt", copy);
		loaded = moved.getLocationAsVec4();
		Host.only(fixed, moved);
		// Three pairs at (0.5, 0.5), (0.5, 6.5) and (6.5, 2.5); point 112, which is not clicked,
		// checks that the whole cloud turned with them.
		coarse(registration(moved, 1), reference, copy, 16, 28, 200);
		for (int i : new int[] { 16, 28, 200, 112 }) {
			assertTrue(now(moved, loaded, row(copy, i)).distanceTo3(row(reference, i)) < 0.005, "point " + i);
		}

		// a flat copy turned half a turn: the object points run exactly against the reference points
		double[][] flat = Host.grid(6, 1);
		double[][] turned = new double[36][];
		for (int i = 0; i < 36; i++) {
			// x becomes 20 - x and y becomes -y, a half turn about the vertical plus a shift of 20
			// along x.
			turned[i] = new double[] { 20 - flat[i][0], -flat[i][1], 0 };
		}
		fixed = Host.load("flat.txt", flat);
		moved = Host.load("turned.txt", turned);
		loaded = moved.getLocationAsVec4();
		Host.only(fixed, moved);
		// Point 21 is checked besides the three picked ones.
		coarse(registration(moved, 1), flat, turned, 0, 35, 5);
		for (int i : new int[] { 0, 35, 5, 21 }) {
			assertTrue(now(moved, loaded, row(turned, i)).distanceTo3(row(flat, i)) < 0.005, "point " + i);
		}
		Host.toolPanel("Register Point Cloud", false);
	}

	@Test
	void surveyMovesTheCloudSoTheClickedPointLandsOnTheEnteredCoordinates() throws Exception {
		PointCloudObject cloud = Host.load("survey.txt", Host.grid(5, 1));
		Vec4 loaded = cloud.getLocationAsVec4();
		Host.only(cloud);
		Host.toolPanel("Survey", true);
		// The click is made later so that the coordinate dialogs it raises can be answered here;
		// the first offers the clicked x, 2, with eight decimals, and is given 10.
		Host.clickLater(screen(new Vec4(2, 3, 0)));
		assertEquals("2.00000000", Host.answer("10").getInitialSelectionValue());
		// Then y gets 20 and z gets 5.5, in that order.
		Host.answer("20");
		Host.answer("5.5");
		assertEquals(0, new Vec4(10, 20, 5.5).distanceTo3(now(cloud, loaded, new Vec4(2, 3, 0))), 1e-9);
		// After the last answer the Survey toggle is expected to switch itself off.
		waitFor(() -> !button(Host.frame.getContentPane(), "Survey").isSelected());

		// Cancel on any dialog leaves the cloud where it was
		Host.only(cloud);
		Host.toolPanel("Survey", true);
		// The point is clicked where it now lies; x gets 0, then the y dialog is cancelled.
		Host.clickLater(screen(new Vec4(10, 20, 5.5)));
		Host.answer("0");
		Host.answer(null);
		assertEquals(0, new Vec4(10, 20, 5.5).distanceTo3(now(cloud, loaded, new Vec4(2, 3, 0))), 1e-9);
	}

	/** The normal of the plane through three of the cloud's loaded points, as they lie now. */
	static Vec4 alignedNormal(boolean vertical, PointCloudObject cloud, Vec4 loaded, Vec4... points) throws Exception {
		// Only the cloud to turn is enabled, and the panel is switched off and on again before
		// each alignment.
		Host.only(cloud);
		Host.toolPanel("Alignment", false);
		Container panel = Host.toolPanel("Alignment", true);
		Host.onEdt(() -> {
			Host.find(panel, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof PointCloudObject).setSelectedItem(cloud);
			// Index 0 of the orientation combo is Vertical; index 1 is the other choice, used for
			// horizontal.
			Host.find(panel, JComboBox.class, c -> "Vertical".equals(c.getItemAt(0))).setSelectedIndex(vertical ? 0 : 1);
		});
		Host.toggle(button(panel, "Select Plane"), true);
		for (Vec4 p : points) {
			// Each point is clicked where it lies now, so the helper still works after earlier
			// turns.
			click(0, screen(now(cloud, loaded, p)), 1);
		}
		// The normal is taken after the clicks, from the turned positions, so it shows how the
		// plane ended up.
		return WWMath.computeTriangleNormal(now(cloud, loaded, points[0]), now(cloud, loaded, points[1]), now(cloud, loaded, points[2]));
	}

	@Test
	void alignmentTurnsTheChosenCloudSoThePlaneStandsVerticalOrLiesHorizontal() throws Exception {
		double[][] rows = new double[36][];
		for (int i = 0; i < 36; i++) {
			// Points of the plane z = 0.5x + 0.25y on a 6 by 6 grid of unit steps.
			rows[i] = new double[] { i / 6, i % 6, 0.5 * (i / 6) + 0.25 * (i % 6) };
		}
		PointCloudObject cloud = Host.load("tilted.txt", rows);
		Vec4 loaded = cloud.getLocationAsVec4();
		// All three lie on that plane: 0.5 * 5 = 2.5 and 0.25 * 5 = 1.25.
		Vec4[] plane = { new Vec4(0, 0, 0), new Vec4(5, 0, 2.5), new Vec4(0, 5, 1.25) };
		// Horizontal leaves the normal straight up or down (|z| = 1); vertical leaves it level (z
		// = 0).
		assertEquals(1, Math.abs(alignedNormal(false, cloud, loaded, plane).z), 1e-6);
		assertEquals(0, alignedNormal(true, cloud, loaded, plane).z, 1e-6);

		// a plane that already lies flat, set vertical: it turns and keeps its size
		double[][] flat = Host.grid(6, 1);
		PointCloudObject floor = Host.load("floor.txt", flat);
		Vec4 floorLoaded = floor.getLocationAsVec4();
		Vec4[] floorPlane = { row(flat, 0), row(flat, 30), row(flat, 5) };
		assertEquals(0, alignedNormal(true, floor, floorLoaded, floorPlane).z, 1e-6);
		// A distance of 5 between the first two picked points, kept after the turn, shows the turn
		// is rigid.
		assertEquals(5, now(floor, floorLoaded, floorPlane[0]).distanceTo3(now(floor, floorLoaded, floorPlane[1])), 1e-9);

		// Escape cancels the selection: no later click turns the cloud
		Quaternion before = cloud.getRotationQuaternion();
		Host.only(cloud);
		Container panel = Host.toolPanel("Alignment", true);
		Host.toggle(button(panel, "Select Plane"), true);
		// The view is focused first so that the Escape press reaches the tool.
		Host.focusView();
		Host.key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ESCAPE);
		assertFalse(button(panel, "Select Plane").isSelected());
		for (Vec4 p : plane) {
			click(0, screen(now(cloud, loaded, p)), 1);
		}
		assertEquals(before, cloud.getRotationQuaternion());

		// a double-click gives two of the three points: they make no plane, and nothing turns
		Vec4 corner = now(cloud, loaded, new Vec4(5, 5, 3.75));
		Host.onEdt(() -> {
			Host.find(panel, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof PointCloudObject).setSelectedItem(cloud);
			Host.find(panel, JComboBox.class, c -> "Vertical".equals(c.getItemAt(0))).setSelectedIndex(1);
		});
		Host.toggle(button(panel, "Select Plane"), true);
		click(0, screen(now(cloud, loaded, plane[0])), 1);
		click(0, screen(now(cloud, loaded, plane[0])), 2);
		click(0, screen(now(cloud, loaded, plane[1])), 1);
		// Select Plane is expected to drop without a plane being made.
		assertFalse(button(panel, "Select Plane").isSelected());
		assertEquals(0, now(cloud, loaded, new Vec4(5, 5, 3.75)).distanceTo3(corner), 1e-9);
		Host.toolPanel("Alignment", false);
	}
}
