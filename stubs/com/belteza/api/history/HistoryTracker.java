// Stand-in for the host's com.belteza.api.history.HistoryTracker: the undo history, kept as a list.
package com.belteza.api.history;

import java.util.ArrayList;
import java.util.List;

public class HistoryTracker {

	private static final List<Object> history = new ArrayList<>();

	public static synchronized void addToHistory(Object item) {
		history.add(item);
	}

	public static synchronized void removeAllTypesFromHistory(Class<?> type) {
		history.removeIf(type::isInstance);
	}

	public static synchronized List<Object> getHistory() {
		return new ArrayList<>(history);
	}
}
