// Stand-in for the host's com.belteza.api.ui.helpers.LayoutHelper: the main frame's editor area, status line and
// progress bar, which the example host hands over with setup(), and the redraw of the view.
package com.belteza.api.ui.helpers;

import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class LayoutHelper {

	public static final String TOOLBAR_POINT_CLOUD = "toolbar_point_cloud";
	private static Component mainFrame;
	private static JPanel editorArea = new JPanel(new BorderLayout());
	private static JLabel statusLine = new JLabel(" ");
	private static JProgressBar progressBar = new JProgressBar();
	private static JComponent currentEditor;
	private static volatile boolean editing = false;

	public static void setup(Component frame, JPanel editors, JLabel status, JProgressBar progress) {
		mainFrame = frame;
		editorArea = editors;
		statusLine = status;
		progressBar = progress;
	}

	public static Component getMainFrame() {
		return mainFrame;
	}

	/** Shows (or hides) a tool's panel in the editor area. */
	public static void setEditor(final boolean show, final JComponent editor, ToolInterface tool) {
		onEventThread(() -> {
			if (show) {
				if (currentEditor != null && currentEditor != editor) {
					currentEditor.setVisible(false);
				}
				editorArea.removeAll();
				editorArea.add(editor, BorderLayout.CENTER);
				currentEditor = editor;
				editor.setVisible(true);
			} else if (currentEditor == editor) {
				editor.setVisible(false);
				editorArea.removeAll();
				currentEditor = null;
			}
			editorArea.revalidate();
			editorArea.repaint();
		});
	}

	public static void forceRedraw() {
		RenderSettings.getRenderingComponent().repaint();
	}

	public static void forceRedrawNow() {
		forceRedraw();
	}

	public static void setProcessing(final boolean processing, final String message) {
		onEventThread(() -> {
			statusLine.setText(processing ? message : " ");
			progressBar.setIndeterminate(processing);
		});
	}

	public static void setupProgressBar(final String message, final int maximum) {
		onEventThread(() -> {
			statusLine.setText(message);
			progressBar.setIndeterminate(false);
			progressBar.setMaximum(maximum);
			progressBar.setValue(0);
		});
	}

	public static void incrementProgressBar() {
		onEventThread(() -> progressBar.setValue(progressBar.getValue() + 1));
	}

	/** A negative maximum means the amount of work is unknown. */
	public static void setProgressBarMaxValue(final int maximum) {
		onEventThread(() -> {
			progressBar.setIndeterminate(maximum < 0);
			progressBar.setMaximum(Math.max(maximum, 0));
		});
	}

	public static boolean isEditing() {
		return editing;
	}

	public static void setEditing(boolean edit) {
		editing = edit;
	}

	private static void onEventThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
}
