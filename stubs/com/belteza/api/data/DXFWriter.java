// Stand-in for the host's com.belteza.api.data.DXFWriter: writes an ASCII DXF file with one polyline per writeData call.
package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class DXFWriter {

	private PrintWriter out;

	/** World coordinates are written as they are: the display system is local Cartesian. */
	public void setupCoordinateConvertor() {
	}

	public void setupFile(File file) throws IOException {
		out = new PrintWriter(new FileWriter(file));
		out.print("0\nSECTION\n2\nENTITIES\n");
	}

	public void writeData(String layer, List<Vec4> points) {
		out.print("0\nPOLYLINE\n8\n" + layer + "\n66\n1\n70\n1\n");
		for (Vec4 p : points) {
			out.print("0\nVERTEX\n8\n" + layer + "\n10\n" + p.x + "\n20\n" + p.y + "\n30\n" + p.z + "\n");
		}
		out.print("0\nSEQEND\n");
	}

	public void close() {
		out.print("0\nENDSEC\n0\nEOF\n");
		out.close();
	}
}
