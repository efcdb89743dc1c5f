package com.velvelor.breezeptt.ansi;

/**
 * Logging hooks; all of them currently do nothing.
 */
public class Logger {

	public Logger() {
	}

	/**
	 * The log methods keep nothing, so there is nothing to flush.
	 */
	public static void flush() {
	}

	public static void logVerbose(String tag, String message) {
	}

	public static void logDebug(String tag, String message) {
	}

	public static void logInfo(String tag, String message) {
	}

	public static void logWarning(String tag, String message) {
	}

}
