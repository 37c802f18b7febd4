/*
 * The local file of an IFileStore: a copy that the file system keeps in its cache under the
 * workspace, for a store on the local disk too.
 */
package org.nordador.orqa.core;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;

public class FileStoreCache extends File
{
	private static final long serialVersionUID = 1L;

	public FileStoreCache(IFileStore store) throws CoreException
	{
		super(store.toLocalFile(EFS.CACHE, null).getPath());
	}
}
