/*
 * An artifact a provider has fetched: the file that holds it.
 */
package org.nordador.orqa.core.execution.dependencies;

import java.io.File;

public interface IDependency
{
	File getDependencyFile();
}
