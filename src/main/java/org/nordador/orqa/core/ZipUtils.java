/*
 * Zip archives: recognising them and unpacking them into a folder.
 */
package org.nordador.orqa.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
	/** Whether the file starts with a zip signature ("PK\3\4", or "PK\5\6" for an empty archive). */
	public static boolean isZipFile(File file) throws IOException
	{
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(file))
		{
			if (in.readNBytes(head, 0, 4) < 4)
			{
				return false;
			}
		}
		return head[0] == 'P' && head[1] == 'K' && ((head[2] == 3 && head[3] == 4) || (head[2] == 5 && head[3] == 6));
	}

	/**
	 * Unpacks every entry of the zip into targetDir, replacing files that exist. With flatten, the
	 * files go straight into targetDir without their folders; otherwise the folders are kept.
	 */
	public static void unzipFiles(File zip, File targetDir, boolean flatten) throws IOException
	{
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
		{
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
			{
				String name = entry.getName();
				if (flatten)
				{
					if (entry.isDirectory())
					{
						continue;
					}
					name = name.substring(name.lastIndexOf('/') + 1);
				}
				File target = new File(targetDir, name);
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
