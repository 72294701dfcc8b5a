package com.lanvitia.device;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Root handler for java.util.logging that hands every record to android.util.Log, tagged with the
 * last part of the logger name, so the UPnP library's log shows in logcat.
 */
public class LogRootHandler extends Handler {

	public LogRootHandler() {
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record))
			return;
		String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
		tag = tag.substring(tag.lastIndexOf('.') + 1);
		if (tag.length() > 23)
			tag = tag.substring(0, 23);
		int level = record.getLevel().intValue();
		int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
				: level >= Level.WARNING.intValue() ? Log.WARN
				: level >= Level.INFO.intValue() ? Log.INFO
				: level >= Level.FINE.intValue() ? Log.DEBUG : Log.VERBOSE;
		String message = getFormatter().formatMessage(record);
		if (record.getThrown() != null)
			message = message + "\n" + Log.getStackTraceString(record.getThrown());
		Log.println(priority, tag, message);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
