/*
 * Forwards each java.util.logging record to android.util.Log, turning its level into a log
 * priority and its logger name into a tag. Since publish writes each record straight through,
 * flush and close have nothing to do.
 */
package com.weldebex.android.littlepigs.Upnp;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Sends java.util.logging records, such as the UPnP library's, to android.util.Log.
 */
public class FixedAndroidHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		int level = record.getLevel().intValue();
		// The thresholds are checked from highest to lowest, so WARNING (900) lands on WARN, and
		// FINE (500) falls past INFO (800) to DEBUG.
		int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
				: level >= Level.WARNING.intValue() ? Log.WARN
				: level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
		String tag = record.getLoggerName() == null ? "UPnP" : record.getLoggerName();
		// Log tags are limited to 23 characters.
		if (tag.length() > 23) {
			tag = tag.substring(tag.length() - 23);
		}
		Log.println(priority, tag, record.getMessage());
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
