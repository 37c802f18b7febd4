/*
 * Turns a value given by the user into the type a setting needs. Here: a file store (IFileStore)
 * of the local file system from a path string, File, Path or file URI.
 */
package org.nordador.orqa.core.execution;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;

public class TypeCoercion
{
	/** The value as the type: the value itself when it is one; IllegalArgumentException when it cannot be turned into one. */
	public static Object coerce(Object value, Class<?> type)
	{
		if (type.isInstance(value))
		{
			return value;
		}
		if (type == IFileStore.class)
		{
			File file = (value instanceof String s) ? new File(s)
				: (value instanceof File f) ? f
				: (value instanceof Path p) ? p.toFile()
				: (value instanceof URI u) ? new File(u)
				: null;
			if (file != null)
			{
				return EFS.getLocalFileSystem().fromLocalFile(file);
			}
		}
		throw new IllegalArgumentException("Cannot turn " + value + " into a " + type.getSimpleName());
	}
}
