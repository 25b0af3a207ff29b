// Stand-in for the host's com.belteza.api.xstreamengine.XStreamEngineIf: the calls into the native point engine.
package com.belteza.api.xstreamengine;

import com.sun.jna.WString;

public interface XStreamEngineIf {

	void startHistoryRecording(WString folder, int mode);

	boolean stopHistoryRecording();

	void activateMatch(boolean byColour, boolean byIntensity, byte[] rgbi, float colourTolerance, float intensityTolerance);

	void activateColourProcess(byte[] rgb, int coverage, int opacity);

	void activateLuminanceProcess(int amount, boolean isBrightness);

	void selectPointsByVolume(double[] parameters, int count, boolean unselect, boolean invert);

	void selectPointsByScreen(double[] modelView, double[] projection, int[] viewport, int[] xy, int count, boolean unselect, boolean invert);

	void selectAllPoints();

	void invertSelectedPoints();

	void clearSelectedPoints();

	void deleteSelectedPoints();

	long getSelectedPointsCount();

	int getSelectedPoints(double[] positions, byte[] colours, float[] gaussian, int start, int count);

	void setHideSelectedPoints(long uid, boolean hide);

	void setLasValueOnSelectedPoints(byte value);

	void setupVectorRender(float level);

	void vectoriseDisplay(boolean outline);

	int getVectorLineCount();

	int getVectorLineSize(int line);

	void getVectorLine(int line, int[] xy);
}
