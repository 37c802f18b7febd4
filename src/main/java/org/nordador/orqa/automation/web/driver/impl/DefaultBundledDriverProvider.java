/*
 * Collects a URL for each entry directly under the "webdrivers" path of the bundle owning
 * WebActivator's bundle context.
 */
package org.nordador.orqa.automation.web.driver.impl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.nordador.orqa.automation.web.WebActivator;
import org.nordador.orqa.automation.web.driver.IBundledDriverProvider;
import org.osgi.framework.Bundle;

/**
 * Default implementation for providing bundled WebDriver files.
 */
public class DefaultBundledDriverProvider implements IBundledDriverProvider
{
	/** {@inheritDoc} */
	@Override
	public List<URL> getBundledDriverFiles()
	{
		var result = new ArrayList<URL>();

		Bundle bundle = WebActivator.getBundleContext().getBundle();
		Enumeration<String> paths = bundle.getEntryPaths("webdrivers");

		// The null check covers a missing "webdrivers" path, giving an empty list rather than an
		// exception.
		while ((paths != null) && paths.hasMoreElements())
		{
			result.add(bundle.getEntry(paths.nextElement()));
		}

		return result;
	}
}
