/*
 * An OutputStream that logs each line written to it (driver process output).
 */
package org.nordador.orqa.automation.web;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.nordador.orqa.core.Logger;

public class LogOutputStream extends OutputStream
{
	private static final Logger LOG = WebLogger.getLogger(LogOutputStream.class);

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	/**
	 * Carriage returns are dropped, so a "\r\n" ending logs the same line as "\n".
	 */
	@Override
	public synchronized void write(int b)
	{
		if (b == '\n')
		{
			flush();
		}
		else if (b != '\r')
		{
			line.write(b);
		}
	}

	@Override
	public synchronized void flush()
	{
		// Empty lines, such as blank output, are never logged.
		if (line.size() > 0)
		{
			// Decoding the whole buffered line keeps multi-byte UTF-8 characters intact even when
			// written byte by byte.
			LOG.debug(line.toString(StandardCharsets.UTF_8));
			line.reset();
		}
	}

	@Override
	public void close()
	{
		// Logs a last line that has no newline.
		flush();
	}
}
