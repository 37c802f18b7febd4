/*
 * The product's logger, a thin layer over java.util.logging: one named logger per class, with the
 * levels the plug-in logs at.
 */
package org.nordador.orqa.core;

import java.util.logging.LogRecord;

public class Logger
{
	/** The levels, each mapped onto its java.util.logging counterpart. */
	public enum Level
	{
		DEBUG(java.util.logging.Level.FINE), INFO(java.util.logging.Level.INFO),
		WARN(java.util.logging.Level.WARNING), ERROR(java.util.logging.Level.SEVERE);

		final java.util.logging.Level julLevel;

		Level(java.util.logging.Level julLevel)
		{
			this.julLevel = julLevel;
		}
	}

	private final java.util.logging.Logger delegate;

	private Logger(java.util.logging.Logger delegate)
	{
		this.delegate = delegate;
	}

	public static Logger getLogger(Class<?> type)
	{
		return new Logger(java.util.logging.Logger.getLogger(type.getName()));
	}

	public boolean isEnabledFor(Level level)
	{
		return delegate.isLoggable(level.julLevel);
	}

	public void debug(String message)
	{
		log(Level.DEBUG, message, null);
	}

	public void debug(String message, Throwable error)
	{
		log(Level.DEBUG, message, error);
	}

	public void error(String message, Throwable error)
	{
		log(Level.ERROR, message, error);
	}

	private void log(Level level, String message, Throwable error)
	{
		if (!isEnabledFor(level))
		{
			return;
		}
		LogRecord record = new LogRecord(level.julLevel, message);
		record.setLoggerName(delegate.getName());
		record.setThrown(error);
		delegate.log(record);
	}
}
