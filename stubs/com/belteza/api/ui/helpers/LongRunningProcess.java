// Stand-in for the host's com.belteza.api.ui.helpers.LongRunningProcess: work that the host runs in the background.
package com.belteza.api.ui.helpers;

public interface LongRunningProcess {

	void run();
}
