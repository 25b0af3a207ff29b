// Stand-in for the host's com.belteza.pointcloud_generator.KDTreeGenerator, which builds a point cloud file. This one
// writes every point of its sources to ProcessDetails.outputName as text (x y z r g b intensity a line), after a
// "#" line that records the spacing, noise filter and compression asked for.
package com.belteza.pointcloud_generator;

import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import org.osgi.framework.BundleContext;

public class KDTreeGenerator implements LongRunningProcess {

	private final FileInterface[] sources;
	private final ProcessDetails details;
	private volatile boolean finished = false;

	public KDTreeGenerator(BundleContext context, FileInterface[] sources, ProcessDetails details, boolean open) {
		this.sources = sources;
		this.details = details;
	}

	@Override
	public void run() {
		try (PrintWriter out = new PrintWriter(new FileWriter(details.outputName))) {
			out.println("# spacing=" + details.spacing + " noise_filter=" + details.noiseFilter + " compression=" + details.compressionMode);
			for (FileInterface source : sources) {
				while (source.hasMorePoints()) {
					KPointBundle bundle = source.getNextPoint();
					if (bundle != null) {
						KPoint p = bundle.point;
						out.println(p.x + " " + p.y + " " + p.z + " " + (p.r & 0xff) + " " + (p.g & 0xff) + " " + (p.b & 0xff) + " " + p.intensity);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}
}
