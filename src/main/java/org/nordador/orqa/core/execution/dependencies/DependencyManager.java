/*
 * Finds dependency providers by id among those registered through java.util.ServiceLoader
 * (META-INF/services/org.nordador.orqa.core.execution.dependencies.IDependencyProvider).
 */
package org.nordador.orqa.core.execution.dependencies;

import java.util.ServiceLoader;

public class DependencyManager
{
	/**
	 * The registered provider with the given id; IllegalArgumentException when none has it.
	 */
	public static IDependencyProvider getDependencyProvider(String id)
	{
		// The interface's own loader, so the bundle's registrations are found under OSGi too.
		for (IDependencyProvider provider : ServiceLoader.load(IDependencyProvider.class,
			IDependencyProvider.class.getClassLoader()))
		{
			if (provider.getId().equals(id))
			{
				return provider;
			}
		}
		throw new IllegalArgumentException("No dependency provider with id " + id);
	}
}
