/*
 * Turns left-button mouse gestures on the render view into brush edits on the point engine. A
 * press starts engine history recording and applies the brush once. Each drag that moves the
 * cursor applies it again at the new spot. The release stops recording and pushes a paint or
 * select undo entry. process() passes the current SelectionJob's colour and intensity matching to
 * the engine, then applies the brush once per enabled clip box, or once without clipping if no box
 * is enabled. setActive adds or removes the listeners and the brush sphere layer. setSelectionJob
 * must run before any mouse event, because process and the undo choice both read the job.
 */
package com.belteza.pointcloud_edit.edit.editors.brush;

import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.PaintUndo;
import com.belteza.pointcloud_api.SelectUndo;
import com.belteza.pointcloud_edit.edit.editors.PointEditorInterface;
import com.belteza.pointcloud_edit.edit.editors.SelectionJob;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class BrushEdit implements PointEditorInterface {

    private final MouseMotionAdapter mouseMotionAdapter;
    private final MouseAdapter mouseAdapter;
    private final BrushSelection brushSelection;
    private final BrushOptionPanel brushOptions;
    private final BrushLayer brushLayer;
    /**
     * Last location at which a drag applied the brush. It starts at the origin and is not updated
     * on press, so the first drag event is compared against Vec4.ZERO.
     */
    private Vec4 previousLocation = Vec4.ZERO;
    private SelectionJob selectionJob;

    public BrushEdit(BundleContext context) {
        brushSelection = new BrushSelection(0.5, context);
        brushOptions = new BrushOptionPanel(brushSelection);
        brushLayer = new BrushLayer(brushSelection);
        mouseMotionAdapter = new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    Vec4 location = LocationHelper.getCursorPositionAsVector();
                    // Drags that move the cursor 0.001 or less in world units are ignored, so
                    // holding still does not reapply the brush. For example, a move from (1,0,0)
                    // to (1,0,0.0005) is skipped.
                    if (location.distanceTo3(previousLocation) > 0.001) {
                        e.consume();
                        brushSelection.updateMouseLocation(location);
                        process();
                        previousLocation = location;
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Only moves the brush centre so the sphere follows the cursor; nothing is edited
                // without the left button.
                brushSelection.updateMouseLocation(LocationHelper.getCursorPositionAsVector());
                super.mouseMoved(e);
            }

        };

        mouseAdapter = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A new stroke starts only when the selection is not in the middle of processing.
                if (SwingUtilities.isLeftMouseButton(e) && brushSelection.processingComplete()) {
                    // History type is 0 for select-type jobs and 2 for all others. The same
                    // isSelectType test picks the undo entry on release.
                    int type = 0;
                    if (!selectionJob.isSelectType()) {
                        type = 2;
                    }

                    XStreamEngineBridge.INSTANCE.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), type);
                    brushSelection.updateMouseLocation(LocationHelper.getCursorPositionAsVector());
                    process();

                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                // The undo entry is pushed only when the engine reports that stopping the
                // recording succeeded.
                if (SwingUtilities.isLeftMouseButton(e) && XStreamEngineBridge.INSTANCE.stopHistoryRecording()) {
                    if (!selectionJob.isSelectType()) {
                        HistoryTracker.addToHistory(new PaintUndo());
                    } else {
                        HistoryTracker.addToHistory(new SelectUndo());
                    }
                }
            }

        };

    }

    private void process() {
        // Matching is set up only when the job asks for colour, intensity or both. The byte array
        // packs the three match colour channels followed by the match intensity, each cast to a
        // byte.
        if (this.selectionJob.byColour || this.selectionJob.byIntensity) {
            XStreamEngineBridge.INSTANCE.activateMatch(
                    this.selectionJob.byColour, this.selectionJob.byIntensity,
                    new byte[]{(byte) this.selectionJob.matchColour[0],
                        (byte) this.selectionJob.matchColour[1],
                        (byte) this.selectionJob.matchColour[2],
                        (byte) this.selectionJob.matchIntensity}, this.selectionJob.matchColourTolerance,
                    this.selectionJob.matchIntensityTolerance);
        }

        // Scans for any enabled clip box; if one is found, the brush runs once per enabled box
        // after that box is activated in the engine. With two enabled boxes, processPoints runs
        // twice; with none, it runs once unclipped.
        boolean clip = false;
        for (ClipBox box : RenderSettings.getClipBoxes()) {
            if (box.isEnabled()) {
                clip = true;
                break;
            }
        }

        if (clip) {
            for (ClipBox box : RenderSettings.getClipBoxes()) {
                if (box.isEnabled()) {
                    box.activateXStreamEngine();
                    brushSelection.processPoints(selectionJob);
                }
            }
        } else {
            brushSelection.processPoints(selectionJob);
        }
    }

    @Override
    public void setActive(boolean edit) {
        brushOptions.setEnabled(edit);
        if (edit) {
            // Cursor lookup switches to a custom search mode while the brush is active and is
            // reset when it is deactivated.
            LocationHelper.setSearchMode(1, 10);
            RenderSettings.addMouseMotionListener(mouseMotionAdapter);
            RenderSettings.addMouseListener(mouseAdapter);
            RenderSettings.addRenderLayer(brushLayer);
        } else {
            LocationHelper.resetSearchMode();
            RenderSettings.removeMouseMotionListener(mouseMotionAdapter);
            RenderSettings.removeMouseListener(mouseAdapter);
            RenderSettings.removeRenderLayer(brushLayer);
        }
    }

    @Override
    public String toString() {
        return Language.getTranslatedText("PointCloud_Edit", "brush");
    }

    @Override
    public JPanel getOptionsPanel() {
        return brushOptions;
    }

    @Override
    public void setSelectionJob(SelectionJob selectionJob) {
        // The layer needs the same job to pick the sphere colour.
        this.selectionJob = selectionJob;
        brushLayer.setSelectionJob(selectionJob);
    }

}
