// Stand-in for the host's com.belteza.api.data.DataObject: a named object placed in the world by a location and a
// rotation, registered as an OSGi service.
package com.belteza.api.data;

import com.belteza.api.history.DataObjectHistoryImpl;
import com.belteza.api.history.HistoryTracker;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

public class DataObject {

	private final String name;
	private volatile Vec4 location = Vec4.ZERO;
	private volatile Quaternion rotation = Quaternion.IDENTITY;
	private boolean historyTracking = true;
	private boolean notifySelectedPeers = true;

	public DataObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void historySnapshot() {
		if (historyTracking) {
			HistoryTracker.addToHistory(new DataObjectHistoryImpl(this));
		}
	}

	public void enableHistoryTracking(boolean enable) {
		historyTracking = enable;
	}

	public void setNotifySelectedPeers(boolean notify) {
		notifySelectedPeers = notify;
	}

	public Vec4 getLocationAsVec4() {
		return location;
	}

	public void setLocationAsVec4(Vec4 location) {
		this.location = location;
	}

	public Quaternion getRotationQuaternion() {
		return rotation;
	}

	public void setRotationQuaternion(Quaternion rotation) {
		this.rotation = rotation;
	}

	public boolean isMovable() {
		return true;
	}

	public boolean isPositionEditable() {
		return true;
	}

	public boolean isRotatable() {
		return true;
	}

	public boolean getCorrectForEarth() {
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
