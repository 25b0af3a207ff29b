// Stand-in for the host's com.belteza.api.ui.helpers.LogHelper: messages go to standard output, errors to standard error.
package com.belteza.api.ui.helpers;

public class LogHelper {

	public static void logMessage(String message) {
		System.out.println(message);
	}

	public static void logError(Class<?> source, StackTraceElement[] trace) {
		System.err.println("Error in " + source.getName());
		for (StackTraceElement element : trace) {
			System.err.println("\tat " + element);
		}
	}
}
