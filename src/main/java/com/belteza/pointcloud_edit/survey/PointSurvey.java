/*
 * Lets the user click once on the view to read the coordinates under the cursor and, when a point
 * cloud is found there, type new X, Y and Z values that move that whole cloud. Activating the tool
 * through setActive turns on snapping and registers the mouse listener. The first click stores the
 * cursor vector in posVec, runs surveyPoint and deactivates the tool, which removes the listener
 * again. surveyPoint converts the clicked vector to the display coordinate system, asks for the
 * three values in turn, converts them back to a world vector and shifts the cloud by the
 * difference.
 */
package com.belteza.pointcloud_edit.survey;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.BasicTool;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud.PointCloudRenderer;
import com.belteza.pointcloud.PointCloudTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;

/**
 * Allows the user to click anywhere on the map to get the current 3D
 * information. It can also be used to edit the coordinates of the point
 * cloud under the clicked point.
 * 
 */
public class PointSurvey extends BasicTool {

	/**
	 * World vector of the last clicked cursor position, set by the mouse listener before
	 * surveyPoint reads it and later used as the origin of the offset.
	 */
	private Vec4 posVec;
	/**
	 * World vector for the typed coordinates, built twice in surveyPoint because the elevation is
	 * adjusted between the two conversions.
	 */
	private Vec4 newPosition;

	private MouseAdapter ma = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			super.mouseClicked(e);

			posVec = LocationHelper.getCursorPositionAsVector();

			surveyPoint();

			// Deactivating right after the survey removes this listener, so each activation
			// handles a single click.
			setActive(false);
		}
	};

	public PointSurvey(BundleContext context) {
		super(Language.getTranslatedText("PointCloud_Edit", "survey"), new ImageIcon(PointSurvey.class
				.getClassLoader().getResource("icons/survey.png")), true, false);

		//resize icon to default size.
		Image img = ((ImageIcon) icon).getImage();
		// Scales the bundled icon to 32 by 32 pixels with smooth filtering and stores it back in
		// the inherited icon field.
		Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
		icon = new ImageIcon(newimg);
	}

	/**
	 * Sets up the editing boxes and updates the Map from the modified values.
	 */
	private void surveyPoint() {
		// A null cloud means none lies under the clicked point; then no dialog is shown and
		// nothing changes.
		PointCloudObject pco = PointCloudRenderer.getPointInCloud().cloud;
		//only continue if a point cloud was found
		if (pco != null) {

			double[] currentPos = SystemCoordinates.convertValues(posVec);
			//get elevation
			if (!SystemCoordinates.isECEF()) {
				// Outside ECEF only the third value is replaced, by the elevation at the clicked
				// point passed through convertMeasurement with true; in ECEF all three axes get
				// that conversion. The convert-back branches below apply the matching conversion
				// with false to the same axes.
				currentPos[2] = SystemSettings.convertMeasurement(SystemSettings.getElevation(posVec),
						true);

			} else {
				currentPos[0] = SystemSettings.convertMeasurement(currentPos[0], true);
				currentPos[1] = SystemSettings.convertMeasurement(currentPos[1], true);
				currentPos[2] = SystemSettings.convertMeasurement(currentPos[2], true);

			}

			//edit fields
			try {

				// Eight fixed decimals, default-locale symbols and no grouping keep the prefilled
				// text and the later parse in one format; for example 12.5 is shown as 12.50000000
				// in a locale whose decimal separator is a point.
				DecimalFormat myFormat = new DecimalFormat("0.00000000");

				myFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.getDefault()));

				myFormat.setGroupingUsed(false);

				String longitude = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), "X:",
						Language.getTranslatedText("PointCloud_Edit", "survey"), JOptionPane.INFORMATION_MESSAGE,
						Api.resizeIcon((ImageIcon) icon, 32), null, myFormat.format(currentPos[0]));

				// Cancelling any of the three dialogs returns null and leaves the cloud untouched.
				if (longitude == null) {
					return;
				}

				String latitude = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), "Y:",
						Language.getTranslatedText("PointCloud_Edit", "survey"), JOptionPane.INFORMATION_MESSAGE,
						Api.resizeIcon((ImageIcon) icon, 32), null, myFormat.format(currentPos[1]));

				if (latitude == null) {
					return;
				}

				String elevation = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), "Z:",
						Language.getTranslatedText("PointCloud_Edit", "survey"), JOptionPane.INFORMATION_MESSAGE,
						Api.resizeIcon((ImageIcon) icon, 32), null, myFormat.format(currentPos[2]));

				if (elevation == null) {
					return;
				}

				// Text that does not start with a number makes parse throw, and the catch block
				// reports the message in an error dialog.
				double newlon = myFormat.parse(longitude).doubleValue();
				double newlat = myFormat.parse(latitude).doubleValue();
				double newelev = myFormat.parse(elevation).doubleValue();

				//convert back
				if (!SystemCoordinates.isECEF()) {
					newelev = SystemSettings.convertMeasurement(newelev, false);
				} else {
					newlon = SystemSettings.convertMeasurement(newlon, false);
					newlat = SystemSettings.convertMeasurement(newlat, false);
					newelev = SystemSettings.convertMeasurement(newelev, false);
				}
				// The first conversion only yields a world point used to locate the globe
				// position; the elevation is then recomputed as MSL at that position and the
				// vector is rebuilt with it.
				newPosition = SystemCoordinates.convertValuesToWGS84(new Vec4(newlon, newlat, newelev));

				newelev = SystemSettings.getElevationAsMSL(Api.getWorldWindow().getModel().getGlobe().computePositionFromPoint(newPosition), newelev);
				// The cloud is then moved by newPosition minus posVec: if the clicked point was at
				// world (100, 0, 0) and the new one at (103, 0, 0), the cloud location gains (3,
				// 0, 0), so the clicked point lands on the entered coordinates.
				newPosition = SystemCoordinates.convertValuesToWGS84(new Vec4(newlon, newlat, newelev));
				


				//what has to be added to the 3D object position to get into the new position
				Vec4 offset = newPosition.subtract3(posVec);

				//set the position of the object with the given offset
				pco.setLocationAsVec4(pco.getLocationAsVec4().add3(offset));

			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), e.getMessage(),
						Language.getTranslatedText("PointCloud_Edit", "failed"), JOptionPane.ERROR_MESSAGE);
			}

		}
	}

	@Override
	public void setActive(boolean newValue) {
		boolean oldValue = active;
		active = newValue;
		pcs.firePropertyChange("active", oldValue, newValue);

		// Snapping is turned on only when activating; deactivation just removes the mouse
		// listener.
		if (newValue) {
			PointCloudTool.enableSnapTool(newValue);
			RenderSettings.addMouseListener(ma);
		} else {
			RenderSettings.removeMouseListener(ma);
		}
	}

}
