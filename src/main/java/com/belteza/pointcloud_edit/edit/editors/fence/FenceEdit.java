/*
 * Lets the user draw a polygon fence on the point-cloud view with left clicks, then applies the
 * current selection job to the points inside it. Each single left press appends the cursor's world
 * position to the shared FenceSelection, which FenceLayer draws. A double left click runs process
 * on a background thread. setActive attaches or detaches the mouse listener and the render layer.
 * setSelectionJob must be called before a double click or a render, since both read selectionJob.
 */
package com.belteza.pointcloud_edit.edit.editors.fence;

import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.PaintUndo;
import com.belteza.pointcloud_api.SelectUndo;
import com.belteza.pointcloud_edit.edit.editors.PointEditorInterface;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class FenceEdit implements PointEditorInterface {

	protected MouseAdapter ma;
	protected final FenceSelection fenceSelection;
	private final JPanel fenceOptions = new JPanel();
	protected final FenceLayer fenceLayer;
	private SelectionJob selectionJob;

	public FenceEdit(BundleContext context) {
		fenceSelection = new FenceSelection(context);
		fenceLayer = new FenceLayer(fenceSelection);
		ma = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The second press of a double click has a click count of 2, so it adds no vertex;
				// mouseClicked handles that click instead.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() < 2) {
					fenceSelection.startSelection();
					fenceSelection.addPoint(LocationHelper.getCursorPositionAsVector());
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					process();
				}
			}
		};
	}

	/**
	 * Runs on its own thread so the UI thread stays free while this one polls for completion. For
	 * non-patch jobs, history recording wraps the work, with argument 0 for select-type jobs and 2
	 * for the rest.
	 */
	protected void process() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (selectionJob.type != SelectionJob.PATCH) {
					if (selectionJob.isSelectType()) {
						XStreamEngineBridge.INSTANCE.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 0);
					} else {
						XStreamEngineBridge.INSTANCE.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 2);
					}
				}
				LayoutHelper.setProcessing(true, Language.getTranslatedText("PointCloud_Edit", "selecting_points"));
				
				if(selectionJob.byColour || selectionJob.byIntensity) {
					// Each channel is cast to a byte, which keeps the low 8 bits. For example, 200
					// becomes -56 in Java but carries the same bit pattern.
					XStreamEngineBridge.INSTANCE.activateMatch(
							selectionJob.byColour, 
							selectionJob.byIntensity, 
							new byte[] {
									(byte) selectionJob.matchColour[0], 
									(byte) selectionJob.matchColour[1], 
									(byte) selectionJob.matchColour[2], 
									(byte) selectionJob.matchIntensity},
							selectionJob.matchColourTolerance, selectionJob.matchIntensityTolerance);
					
				}
				
				// Processing goes box by box only if at least one clip box is enabled; otherwise
				// one unclipped run is made.
				boolean clip = false;
				for (final ClipBox c : RenderSettings.getClipBoxes()) {
					if (c.isEnabled()) {
						clip = true;
						break;
					}
				}

				if (clip) {
					for (final ClipBox c : RenderSettings.getClipBoxes()) {
						if (c.isEnabled()) {
							c.activateXStreamEngine();
							// processPoints ignores a call while an earlier run is still busy, so
							// the wait below keeps a later box from being skipped.
							fenceSelection.processPoints(selectionJob);
							// finish this box before activating the next one
							while (!fenceSelection.processingComplete()) {
								Api.sleep(100);
							}
						}
					}
				} else {
					fenceSelection.processPoints(selectionJob);
				}

				// Waits for the unclipped run; in the clipped path the flag is already set by now,
				// so this returns at once.
				while (!fenceSelection.processingComplete()) {
					Api.sleep(100);
				}

				// The fence is cleared only after processing finishes, because the worker reads
				// its screen points while it runs.
				fenceSelection.resetSelection();

				if (selectionJob.type != SelectionJob.PATCH) {
					// An undo entry is added only when stopHistoryRecording reports true.
					if (XStreamEngineBridge.INSTANCE.stopHistoryRecording()) {
						if (selectionJob.isSelectType()) {
							HistoryTracker.addToHistory(new SelectUndo());
						} else {
							HistoryTracker.addToHistory(new PaintUndo());
						}
					}
				}

				LayoutHelper.forceRedraw();
				LayoutHelper.setProcessing(false, "");
			}
		}).start();
	}

	@Override
	public void setActive(boolean edit) {
		// Any half-drawn fence is discarded both on activation and on deactivation.
		fenceSelection.resetSelection();
		if (edit) {
			RenderSettings.addMouseListener(ma);
			RenderSettings.addRenderLayer(fenceLayer);
		} else {
			RenderSettings.removeMouseListener(ma);
			RenderSettings.removeRenderLayer(fenceLayer);
		}
	}

	@Override
	public String toString() {
		return Language.getTranslatedText("PointCloud_Edit", "fence");
	}

	@Override
	public JPanel getOptionsPanel() {
		return fenceOptions;
	}

	@Override
	public void setSelectionJob(SelectionJob selectionJob) {
		this.selectionJob = selectionJob;
		fenceLayer.setSelectionJob(selectionJob);
	}
}
