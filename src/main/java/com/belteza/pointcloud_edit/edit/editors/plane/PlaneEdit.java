/*
 * Lets the user pick three points with left-clicks in the render view and then runs a plane-based
 * select, paint, brightness, contrast or patch job on a background thread. The shared
 * PlaneSelection stores the clicked points, PlaneLayer draws them and PlaneOptionsPanel edits its
 * width and size. Each third click wraps history recording around the job, runs it once per
 * enabled clip box or once overall, and pushes an undo entry. setSelectionJob must be called
 * before the third click, because the worker thread reads selectionJob without a null check.
 */
package com.belteza.pointcloud_edit.edit.editors.plane;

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

public class PlaneEdit implements PointEditorInterface {
    private final MouseAdapter mouseAdapter;
    private final PlaneSelection planeSelection;
    private final PlaneOptionsPanel planeOptions;
    private final PlaneLayer planeLayer;
    /**
     * Left-clicks since the last completed triple, from 0 to 2; it moves in step with
     * PlaneSelection's own point index, so both have to be reset together.
     */
    private int count = 0;
    /**
     * Supplied from outside through setSelectionJob and read by each worker thread when it starts.
     */
    private SelectionJob selectionJob;

    public PlaneEdit(BundleContext context) {
        planeSelection = new PlaneSelection(context);
        planeOptions = new PlaneOptionsPanel(planeSelection);
        planeLayer = new PlaneLayer(planeSelection);
        mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Every left-button release stores the cursor position as the next plane point, so
                // the third release both completes the triangle and starts the job.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    planeSelection.setPoint(LocationHelper.getCursorPositionAsVector());
                    count++;
                    if (count == 3) {
                        count = 0;
                        // The job runs off the Swing event thread because the loops below block in
                        // Api.sleep until processing finishes.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Patch jobs skip history recording and the undo entry;
                                // select-type jobs record with argument 0 and all others with
                                // argument 2.
                                if (selectionJob.type != SelectionJob.PATCH) {
                                    if (selectionJob.isSelectType()) {
                                        XStreamEngineBridge.INSTANCE.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 0);
                                    } else {
                                        XStreamEngineBridge.INSTANCE.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 2);
                                    }
                                }
                                // Called before processPoints, giving the selection a chance to
                                // prepare before the engine work starts.
                                planeSelection.startSelection();
                                LayoutHelper.setProcessing(true, Language.getTranslatedText("PointCloud_Edit", "selecting_points"));
                                // The match colour and intensity go to the engine as four bytes;
                                // the (byte) cast keeps the low 8 bits, so a channel value of 200
                                // is sent as -56 with the same bit pattern.
                                if (selectionJob.byColour || selectionJob.byIntensity) {
                                    XStreamEngineBridge.INSTANCE.activateMatch(selectionJob.byColour, selectionJob.byIntensity, new byte[]{(byte)selectionJob.matchColour[0],
                                        (byte)selectionJob.matchColour[1], (byte)selectionJob.matchColour[2], (byte)selectionJob.matchIntensity}, selectionJob.matchColourTolerance, selectionJob.matchIntensityTolerance);
                                }
                                // A first pass only checks whether any clip box is enabled, which
                                // decides between per-box processing and a single unclipped run.
                                boolean clip = false;
                                for (ClipBox box: RenderSettings.getClipBoxes()) {
                                    if (box.isEnabled()) {
                                        clip = true;
                                        break;
                                    }
                                }
                                if (clip) {
                                    for (ClipBox box: RenderSettings.getClipBoxes()) {
                                        if (box.isEnabled()) {
                                            box.activateXStreamEngine();
                                            // processPoints does nothing while an earlier run is
                                            // still going, so the wait after each box is needed;
                                            // otherwise the next box's call would be dropped.
                                            planeSelection.processPoints(selectionJob);
                                            while (!planeSelection.processingComplete()) {
                                                Api.sleep(100L);
                                            }
                                        }
                                    }
                                } else {
                                    planeSelection.processPoints(selectionJob);
                                }
                                // Waits for the single unclipped run; after the clip-box branch it
                                // returns at once, because each box was already waited for.
                                while (!planeSelection.processingComplete()) {
                                    Api.sleep(100L);
                                }
                                if (selectionJob.type != SelectionJob.PATCH) {
                                    // The undo entry is added only when stopping the recording
                                    // returns true.
                                    if (XStreamEngineBridge.INSTANCE.stopHistoryRecording()) {
                                        if (selectionJob.isSelectType()) {
                                            HistoryTracker.addToHistory(new SelectUndo());
                                        } else {
                                            HistoryTracker.addToHistory(new PaintUndo());
                                        }
                                    }
                                }
                                // Redraws so the new selection or colour shows, then clears the
                                // processing indicator set earlier.
                                LayoutHelper.forceRedraw();
                                LayoutHelper.setProcessing(false, "");
                            }
                        }).start();
                    }
                }
            }
        };
    }

    @Override
    public void setActive(boolean edit) {
        // Any half-finished click sequence is discarded both when activating and when
        // deactivating.
        count = 0;
        if (edit) {
            RenderSettings.addMouseListener(mouseAdapter);
            RenderSettings.addRenderLayer(planeLayer);
        } else {
            RenderSettings.removeMouseListener(mouseAdapter);
            RenderSettings.removeRenderLayer(planeLayer);
        }
        // Activation also clears the stored points, so markers from an earlier session are not
        // drawn and picking starts again at the first point.
        if (edit) {
            planeSelection.reset();
        }
    }
    
    @Override
    public String toString() {
        return Language.getTranslatedText("PointCloud_Edit", "plane");
    }

    @Override
    public JPanel getOptionsPanel() {
        return planeOptions;
    }

    @Override
    public void setSelectionJob(SelectionJob selectionJob) {
        this.selectionJob = selectionJob;
    }
    
}
