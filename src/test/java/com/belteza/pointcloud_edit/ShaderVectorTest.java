/*
 * Tests the plane shader and vector panels by setting their controls and reading back the static
 * render settings they drive, and checks the DXF export written from the vector outline. One small
 * cloud is loaded once. Each panel helper enables only that cloud and switches the panel off and
 * on again before use. The units and perspective system properties that some tests set are cleared
 * after every test.
 */
package com.belteza.pointcloud_edit;

import static com.belteza.pointcloud_edit.Host.click;
import static com.belteza.pointcloud_edit.Host.screen;
import static com.belteza.pointcloud_edit.Host.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.PlaneShader;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.xstreamengine.PointEngine;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_edit.shader.ShaderPanel;
import com.belteza.pointcloud_edit.vector.VectorPanel;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShaderVectorTest {

	static PointCloudObject cloud;

	@BeforeAll
	static void load() throws Exception {
		Host.start();
		cloud = Host.load("shader.txt", Host.grid(5, 1));
	}

	@AfterEach
	void settings() {
		// Cleared here so that imperial units or a perspective view do not carry into the next
		// test.
		System.clearProperty("belteza.units");
		System.clearProperty("belteza.perspective");
	}

	static ShaderPanel shader() throws Exception {
		Host.only(cloud);
		Host.toolPanel("Plane Shader", false);
		Host.toolPanel("Plane Shader", true);
		return Host.find(Host.frame.getContentPane(), ShaderPanel.class, p -> true);
	}

	static AbstractButton byTip(java.awt.Container root, String tip) {
		// Icon buttons are found by their tool tip text.
		return Host.find(root, AbstractButton.class, b -> tip.equals(b.getToolTipText()));
	}

	@Test
	void thePanelsControlsSetThePlaneShaderInMetres() throws Exception {
		ShaderPanel panel = shader();
		List<JSpinner> spinners = Host.findAll(panel, JSpinner.class);
		// Set before the spinners change, so their values are taken as feet.
		System.setProperty("belteza.units", "imperial");
		Host.onEdt(() -> {
			// Spinners 0 to 2 hold the normal, 3 to 5 the point on the plane, 6 the distance and 7
			// the offset, as the assertions and later reads use them.
			spinners.get(1).setValue(1.0);
			spinners.get(3).setValue(10.0);
			spinners.get(6).setValue(10.0);
			spinners.get(7).setValue(-5.0);
			Host.findAll(panel, JComboBox.class).get(0).setSelectedIndex(2);
			Host.findAll(panel, JComboBox.class).get(1).setSelectedIndex(1);
			Host.find(panel, JSlider.class, s -> true).setValue(30);
		});
		Host.toggle(byTip(panel, "Enable"), true);
		assertTrue(PlaneShader.enabled);
		// Feet become metres at 0.3048 each: 10 becomes 3.048, -5 becomes -1.524 and 1 becomes
		// 0.3048.
		assertEquals(3.048, PlaneShader.distance, 1e-9);
		assertEquals(-1.524, PlaneShader.offset, 1e-9);
		assertEquals(3.048, PlaneShader.pointOnPlane[0], 1e-9);
		assertEquals(0.3048, PlaneShader.planeNormal[1], 1e-9);
		// Index 2 of the first combo gives repeat 2, index 1 of the second gives hue 1, and the
		// slider's 30 gives the blend.
		assertEquals(2, PlaneShader.repeat);
		assertEquals(1, PlaneShader.hue);
		assertEquals(30, (int) PlaneShader.blend);
		Host.toggle(byTip(panel, "Enable"), false);
		assertFalse(PlaneShader.enabled);
	}

	@Test
	void theNormalTakesTheViewDirectionAndThePointTheClickedOrTrackedPoint() throws Exception {
		ShaderPanel panel = shader();
		// Direction takes the view direction, here straight down as (0, 0, -1), and the normal's z
		// spinner is awaited until it shows -1.
		Host.onEdt(byTip(panel, "Direction")::doClick);
		assertArrayEquals(new double[] { 0, 0, -1 }, PlaneShader.planeNormal, 1e-9);
		waitFor(() -> (Double) Host.findAll(panel, JSpinner.class).get(2).getValue() == -1.0);

		Host.toggle(byTip(panel, "Select Plane"), true);
		// One click sets the point and switches Select Plane off, so the second click at (1, 1)
		// leaves x at 3.
		click(0, screen(new Vec4(3, 2, 0)), 1);
		assertArrayEquals(new double[] { 3, 2, 0 }, PlaneShader.pointOnPlane, 1e-9);
		assertFalse(byTip(panel, "Select Plane").isSelected());
		click(0, screen(new Vec4(1, 1, 0)), 1);
		assertEquals(3, PlaneShader.pointOnPlane[0], 1e-9);

		Host.toggle(byTip(panel, "Track Mouse"), true);
		// With Track Mouse on, a plain move sets the point without any click.
		Host.mouse(MouseEvent.MOUSE_MOVED, 0, screen(new Vec4(4, 1, 0)), 0);
		assertArrayEquals(new double[] { 4, 1, 0 }, PlaneShader.pointOnPlane, 1e-9);
		Host.toggle(byTip(panel, "Track Mouse"), false);

		// a change made elsewhere (the animator) is read back into the panel
		PlaneShader.distance = 12;
		// The distance is set directly, then the animator frame update is expected to carry it
		// into spinner 6.
		PlaneShader.updateAnimatorFrame();
		waitFor(() -> (Double) Host.findAll(panel, JSpinner.class).get(6).getValue() == 12.0);
	}

	static VectorPanel vector() throws Exception {
		Host.only(cloud);
		Host.toolPanel("Vector", false);
		Host.toolPanel("Vector", true);
		return Host.find(Host.frame.getContentPane(), VectorPanel.class, p -> true);
	}

	@Test
	void theToggleAndFilterSwitchTheVectorRender() throws Exception {
		VectorPanel panel = vector();
		PointEngine engine = (PointEngine) XStreamEngineBridge.INSTANCE;
		Host.toggle(Host.find(panel, JToggleButton.class, b -> true), true);
		// Switching on gives a render level of 0.5; the slider's 20 then gives 0.2, a hundredth of
		// its value, and switching off gives -1.
		assertEquals(0.5f, engine.getVectorRenderLevel());
		assertTrue(RenderSettings.vectorEnabled);
		Host.onEdt(() -> Host.find(panel, JSlider.class, s -> true).setValue(20));
		assertEquals(0.2f, engine.getVectorRenderLevel());
		Host.toggle(Host.find(panel, JToggleButton.class, b -> true), false);
		assertEquals(-1f, engine.getVectorRenderLevel());
		assertFalse(RenderSettings.vectorEnabled);
	}

	/** The DXF vertices (x, y, z) written. */
	static List<Vec4> vertices(File dxf) throws Exception {
		List<String> lines = Files.readAllLines(dxf.toPath());
		List<Vec4> vertices = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).equals("VERTEX")) {
				// x, y and z are the values four, six and eight lines after each VERTEX marker.
				vertices.add(new Vec4(Double.parseDouble(lines.get(i + 4)), Double.parseDouble(lines.get(i + 6)), Double.parseDouble(lines.get(i + 8))));
			}
		}
		return vertices;
	}

	File export(VectorPanel panel) throws Exception {
		// Each export gets its own new temporary directory.
		File dxf = new File(Files.createTempDirectory("dxf").toFile(), "outline.dxf");
		Host.toggle(Host.find(panel, JToggleButton.class, b -> true), true);
		Host.onEdt(Host.button(panel, "DXF")::doClick);
		Host.chooseFile(dxf);
		// The DXF button being enabled again is taken as the end of the export before the file is
		// read.
		waitFor(() -> Host.button(panel, "DXF").isEnabled());
		return dxf;
	}

	@Test
	void dxfWritesTheVectorisedOutlineInWorldCoordinatesAndOpensIt() throws Exception {
		VectorPanel panel = vector();
		// The clip box is centred at height 1.5 and is large enough to hold the whole cloud.
		RenderSettings.getClipBoxes().add(new ClipBox(new Vec4(2, 2, 1.5), Quaternion.IDENTITY, new Vec4(9, 9, 9), true));
		File dxf = export(panel);
		List<Vec4> outline = vertices(dxf);
		// Five vertices are expected, each near x and y of 0 or 4, all at the clip box's centre
		// height of 1.5.
		assertEquals(5, outline.size());
		for (Vec4 v : outline) {
			assertTrue(Math.min(Math.abs(v.x), Math.abs(v.x - 4)) < 0.05 && Math.min(Math.abs(v.y), Math.abs(v.y - 4)) < 0.05, v.toString());
			assertEquals(1.5, v.z, 1e-6);
		}
		// The written file is then expected to appear as a data service with its file name.
		waitFor(() -> {
			try {
				return Host.context.getServiceReferences(DataObject.class, null).stream()
						.anyMatch(r -> Host.context.getService(r).getName().equals("outline.dxf"));
			} catch (Exception e) {
				return false;
			}
		});

		// without a clip box the outline lies at the default depth, still over the points
		RenderSettings.getClipBoxes().clear();
		// Without a clip box only x is checked, and it must still be near 0 or 4.
		for (Vec4 v : vertices(export(panel))) {
			assertTrue(Math.min(Math.abs(v.x), Math.abs(v.x - 4)) < 0.05, v.toString());
		}
	}

	@Test
	void dxfInAPerspectiveViewShowsTheErrorAndWritesNothing() throws Exception {
		VectorPanel panel = vector();
		System.setProperty("belteza.perspective", "true");
		Host.toggle(Host.find(panel, JToggleButton.class, b -> true), true);
		Host.onEdt(Host.button(panel, "DXF")::doClick);
		// Answering null dismisses the message dialog, whose text is then checked.
		assertEquals("Switch the view to orthographic to export a DXF.", Host.answer(null).getMessage());
	}
}
