/*
 * The driver errors that the plug-in's callers tell apart, in the plug-in's own types, so that
 * callers need not know Selenium's.
 */
package org.nordador.orqa.automation.web.exceptions;

public class SeleniumException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SeleniumException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/** A script failed in the page. */
	public static class JavascriptException extends SeleniumException
	{
		private static final long serialVersionUID = 1L;

		public JavascriptException(String message)
		{
			super(message, null);
		}

		public JavascriptException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/** The element is no longer part of the page. */
	public static class StaleElementReferenceException extends SeleniumException
	{
		private static final long serialVersionUID = 1L;

		public StaleElementReferenceException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/** No element matches. */
	public static class NoSuchElementException extends SeleniumException
	{
		private static final long serialVersionUID = 1L;

		public NoSuchElementException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}
}
