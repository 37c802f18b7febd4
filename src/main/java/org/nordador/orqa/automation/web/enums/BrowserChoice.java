/*
 * A browser the plug-in can automate: its key, display name, the prefix of its driver's file name,
 * and the executable names of the browser and of the helper processes it starts. Choices are equal
 * by key.
 */
package org.nordador.orqa.automation.web.enums;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.nordador.orqa.automation.web.driver.IBrowserLauncherFactory;
import org.nordador.orqa.automation.web.driver.BrowserLauncherFactoryManager;
import org.nordador.orqa.core.Choice;
import org.nordador.orqa.core.RegexUtils.Regex;

public class BrowserChoice extends Choice
{
	/** The browsers of every registered launcher factory, in registration order. */
	public static class BrowserDriverChoiceList
	{
		public static final BrowserDriverChoiceList INSTANCE = new BrowserDriverChoiceList();

		public List<BrowserChoice> getChoices()
		{
			Set<BrowserChoice> result = new LinkedHashSet<>();
			for (IBrowserLauncherFactory factory : BrowserLauncherFactoryManager.getFactories())
			{
				result.addAll(factory.getSupportedBrowsers());
			}
			return new ArrayList<>(result);
		}
	}

	private final String driverFilePrefix;
	private final String[] standardExecutableNames;
	private final String[] associatedBinaries;

	public BrowserChoice(String key)
	{
		this(key, key, key.toLowerCase(), new String[0], new String[0], new Regex[0], null, 0);
	}

	/** The temp-file patterns, ignored exception types and feature flags are not kept: nothing reads them. */
	public BrowserChoice(String key, String displayName, String driverFilePrefix,
		String[] standardExecutableNames, String[] associatedBinaries, Regex[] tempFilePatterns,
		Class<? extends Throwable>[] ignoredExceptionTypes, int browserFeatures)
	{
		super(key, displayName);
		this.driverFilePrefix = driverFilePrefix;
		this.standardExecutableNames = standardExecutableNames;
		this.associatedBinaries = associatedBinaries;
	}

	public boolean is(BrowserChoice other)
	{
		return equals(other);
	}

	public boolean isOneOf(BrowserChoice... others)
	{
		for (BrowserChoice other : others)
		{
			if (is(other))
			{
				return true;
			}
		}
		return false;
	}

	public String getDriverFilePrefix()
	{
		return driverFilePrefix;
	}

	public String[] getStandardExecutableNames()
	{
		return standardExecutableNames;
	}

	public String[] getAssociatedBinaries()
	{
		return associatedBinaries;
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof BrowserChoice) && getName().equals(((BrowserChoice)other).getName());
	}

	@Override
	public int hashCode()
	{
		return getName().hashCode();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
