/*
 * File helpers: driver lookups, temporary folders, deletion, safe and unique names, and the
 * architecture of a Windows binary.
 */
package org.nordador.orqa.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

public class FileUtils
{
	/** A regular file directly in dir whose name starts with prefix (the first by name); null if none or dir is no directory. */
	public static File findFile(File dir, String prefix)
	{
		File[] children = dir.listFiles();
		if (children == null)
		{
			return null;
		}
		Arrays.sort(children);
		for (File child : children)
		{
			if (child.getName().startsWith(prefix) && child.isFile())
			{
				return child;
			}
		}
		return null;
	}

	/** Lets everyone execute the file. */
	public static void setFileExecutable(File file)
	{
		file.setExecutable(true, false);
	}

	/** The name with every character that Windows forbids in file names replaced by "_". */
	public static String windowsSafeFileName(String name)
	{
		return name.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", "_");
	}

	/** A new empty folder named prefix + random digits in parent (null: the system temp folder). */
	public static File newTempDir(String prefix, File parent, boolean deleteOnExit) throws IOException
	{
		File dir = ((parent == null) ? Files.createTempDirectory(prefix)
			: Files.createTempDirectory(parent.toPath(), prefix)).toFile();
		if (deleteOnExit)
		{
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir, true)));
		}
		return dir;
	}

	/**
	 * Deletes the file; with recursive, a folder with all it holds (links are removed, not
	 * followed). Null and missing files are ignored. Returns whether the file is gone.
	 */
	public static boolean delete(File file, boolean recursive)
	{
		if (file == null)
		{
			return true;
		}
		File[] children = (recursive && !Files.isSymbolicLink(file.toPath())) ? file.listFiles() : null;
		if (children != null)
		{
			for (File child : children)
			{
				delete(child, true);
			}
		}
		return file.delete() || !file.exists();
	}

	/** A file in dir whose name is not taken yet: name, else name_1, name_2 ... */
	public static File getUniqueFile(File dir, String name)
	{
		File result = new File(dir, name);
		for (int i = 1; result.exists(); i++)
		{
			result = new File(dir, name + "_" + i);
		}
		return result;
	}

	/** The file's name without its last extension: "ext.crx" gives "ext". */
	public static String getFilenameSansExtension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * The machine of a Windows (PE) binary from its header: "x86", "x64" or "arm64"; null for any
	 * other file (an ELF or Mach-O binary, a script, a folder) and for other machines.
	 */
	public static String getWindowsBinaryArchitecture(File file) throws IOException
	{
		if (!file.isFile())
		{
			return null;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			if (in.length() < 0x40 || in.readUnsignedByte() != 'M' || in.readUnsignedByte() != 'Z')
			{
				return null;
			}
			in.seek(0x3C);
			long peOffset = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
			if (peOffset + 6 > in.length())
			{
				return null;
			}
			in.seek(peOffset);
			if (in.readInt() != 0x50450000) // "PE\0\0"
			{
				return null;
			}
			int machine = Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
			switch (machine)
			{
				case 0x14c:
					return "x86";
				case 0x8664:
					return "x64";
				case 0xaa64:
					return "arm64";
				default:
					return null;
			}
		}
	}
}
