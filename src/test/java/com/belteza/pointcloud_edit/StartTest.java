/*
 * Starts the plug-in through Host and checks that exactly the four standard tools were registered.
 * It then loads a cloud named start.txt from Host.grid(3, 1) and checks that PointCloudTracker
 * lists it. For three tool buttons it switches the panel off and on and checks that the editor
 * area holds one panel with no label that looks like a raw language key.
 */
package com.belteza.pointcloud_edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.pointcloud.PointCloudObject;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void activatorRegistersTheStandardToolsAndTheTrackerListsLoadedClouds() throws Exception {
		Host.start();
		// Comparing as sets ignores order, and the size check on the next line catches a tool
		// registered twice, which the HashSet would collapse to one entry.
		assertEquals(Set.of("PointColour", "ShaderTool", "VectorTool", "PointEdit"), new HashSet<>(Host.activatorTools));
		assertEquals(4, Host.activatorTools.size());

		PointCloudObject cloud = Host.load("start.txt", Host.grid(3, 1));
		assertTrue(PointCloudTracker.getPointClouds().contains(cloud));

		// each tool's button shows its panel, in English
		for (String tool : new String[] { "Plane Shader", "Vector", "Point Editing" }) {
			// The false call first puts every tool in the same state before the true call, so each
			// pass does not depend on what the previous pass left.
			Host.toolPanel(tool, false);
			Host.toolPanel(tool, true);
			// Index 1 of the viewer's parent is taken to be the editor area, so a change to that
			// container's child order breaks the cast or the count.
			JPanel editors = (JPanel) Host.viewer().getParent().getComponent(1);
			assertEquals(1, editors.getComponentCount(), tool);
			for (JLabel label : Host.findAll(editors, JLabel.class)) {
				// Language.getTranslatedText gives back the key itself when the bundle lacks it,
				// so text made only of lower-case letters and underscores, with an optional
				// trailing colon, marks a missing translation.
				assertFalse(label.getText() != null && label.getText().matches("[a-z_]+:?"), label.getText());
			}
			Host.toolPanel(tool, false);
		}
		// PointColour is checked only for its button in the frame, not for a panel.
		assertNotNull(Host.button(Host.frame.getContentPane(), "Point Colour"));
	}
}
