// Stand-in for the host's com.belteza.api.ui.helpers.LongRunningProcesses: runs each submitted process on a thread of its own.
package com.belteza.api.ui.helpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LongRunningProcesses {

	private static final List<LongRunningProcess> running = new CopyOnWriteArrayList<>();

	public static void submitLongRunningProcess(final LongRunningProcess process) {
		running.add(process);
		new Thread(() -> {
			try {
				process.run();
			} finally {
				running.remove(process);
			}
		}, "LongRunningProcess").start();
	}

	public static void removeLongRunningProcess(LongRunningProcess process) {
		running.remove(process);
	}
}
