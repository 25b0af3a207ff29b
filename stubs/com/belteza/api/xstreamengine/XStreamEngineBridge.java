// Stand-in for the host's com.belteza.api.xstreamengine.XStreamEngineBridge: the engine instance (here PointEngine).
package com.belteza.api.xstreamengine;

public class XStreamEngineBridge {

	public static final XStreamEngineIf INSTANCE = new PointEngine();
}
