/*
 * The bundle's activator: keeps the bundle context while the plug-in is started, so that code
 * without one (script and extension loading, bundled drivers) can reach the bundle's entries.
 */
package org.nordador.orqa.automation.web;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class WebActivator implements BundleActivator
{
	private static BundleContext context;

	public static BundleContext getBundleContext()
	{
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception
	{
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception
	{
		context = null;
	}
}
