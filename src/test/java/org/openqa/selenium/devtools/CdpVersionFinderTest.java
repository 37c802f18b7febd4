/*
 * Tests of the plug-in's CdpVersionFinder, which takes the place of Selenium's: the exact major,
 * the closest within the fudge factor, a NoOpCdpInfo beyond it, and the version of a version map.
 */
package org.openqa.selenium.devtools;

import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.devtools.noop.NoOpCdpInfo;

public class CdpVersionFinderTest
{
	@Test
	public void testMatch()
	{
		// The class loaded is the plug-in's, not Selenium's.
		String location = CdpVersionFinder.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		Assertions.assertTrue(location.endsWith("target/classes/"), location);

		// Keeps the version that match(Map) passes on.
		String[] passed = new String[1];
		CdpVersionFinder finder = new CdpVersionFinder()
		{
			@Override
			public CdpInfo findMatchingVersion(String browserVersion)
			{
				passed[0] = browserVersion;
				return super.findMatchingVersion(browserVersion);
			}
		};
		// Selenium 4.49.0 ships v151 to v153.
		Assertions.assertEquals(152, finder.match("152.0").get().getMajorVersion());
		Assertions.assertEquals(153, finder.match("156.0.8078.149").get().getMajorVersion());
		Assertions.assertInstanceOf(NoOpCdpInfo.class, finder.match("140.0").get());
		Assertions.assertEquals(153, finder.match(Map.of("Browser", "Chrome/157.0.1")).get().getMajorVersion());
		Assertions.assertEquals("157.0.1", passed[0]);
	}
}
