/*
 * The file rules that driver lookups rest on: finding a driver file and a binary's architecture.
 */
package org.nordador.orqa.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest
{
	@TempDir
	Path dir;

	@Test
	void findFileTakesARegularFileWithThePrefix() throws Exception
	{
		Files.createDirectory(dir.resolve("chromedriver_a"));
		Files.writeString(dir.resolve("other"), "");
		assertNull(FileUtils.findFile(dir.toFile(), "chromedriver"));
		Files.writeString(dir.resolve("chromedriver_b"), "");
		assertEquals(dir.resolve("chromedriver_b").toFile(), FileUtils.findFile(dir.toFile(), "chromedriver"));
		assertNull(FileUtils.findFile(dir.resolve("other").toFile(), "chromedriver"));
	}

	@Test
	void readsTheMachineOfAPeHeaderOnly() throws Exception
	{
		assertEquals("x86", FileUtils.getWindowsBinaryArchitecture(pe(0x14c)));
		assertEquals("x64", FileUtils.getWindowsBinaryArchitecture(pe(0x8664)));
		assertEquals("arm64", FileUtils.getWindowsBinaryArchitecture(pe(0xaa64)));
		byte[] elf = new byte[0x80];
		elf[0] = 0x7f;
		elf[1] = 'E';
		elf[2] = 'L';
		elf[3] = 'F';
		assertNull(FileUtils.getWindowsBinaryArchitecture(Files.write(dir.resolve("elf"), elf).toFile()));
	}

	/** A file holding a DOS header that points at a PE header with the given machine. */
	private File pe(int machine) throws Exception
	{
		byte[] b = new byte[0x80];
		b[0] = 'M';
		b[1] = 'Z';
		b[0x3C] = 0x40;
		b[0x40] = 'P';
		b[0x41] = 'E';
		b[0x44] = (byte) machine;
		b[0x45] = (byte) (machine >> 8);
		return Files.write(dir.resolve("pe" + machine), b).toFile();
	}
}
