// Stand-in for the host's com.belteza.api.history.DataObjectHistoryImpl: the placement of an object at one moment.
package com.belteza.api.history;

import com.belteza.api.data.DataObject;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

public class DataObjectHistoryImpl {

	private final DataObject object;
	private final Vec4 location;
	private final Quaternion rotation;

	public DataObjectHistoryImpl(DataObject object) {
		this.object = object;
		this.location = object.getLocationAsVec4();
		this.rotation = object.getRotationQuaternion();
	}
}
