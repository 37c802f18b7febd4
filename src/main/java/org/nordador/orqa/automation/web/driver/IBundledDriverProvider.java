/*
 * Supplies driver files shipped inside a bundle; providers are registered through
 * META-INF/services.
 */
package org.nordador.orqa.automation.web.driver;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

public interface IBundledDriverProvider
{
	List<URL> getBundledDriverFiles();

	/** The driver files of every registered provider. */
	static Set<URL> getBundledDrivers()
	{
		Set<URL> result = new LinkedHashSet<>();
		for (IBundledDriverProvider provider : ServiceLoader.load(IBundledDriverProvider.class,
			IBundledDriverProvider.class.getClassLoader()))
		{
			result.addAll(provider.getBundledDriverFiles());
		}
		return result;
	}
}
