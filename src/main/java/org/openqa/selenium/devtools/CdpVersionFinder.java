/*
 * Resolves a CdpInfo for a browser version. It takes the version from a DevTools version map and
 * looks it up through DevtoolsTools with the stored fudge factor. When that lookup returns null,
 * it substitutes a NoOpCdpInfo built from the stored infos.
 */
package org.openqa.selenium.devtools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.nordador.orqa.automation.web.driver.impl.tools.DevtoolsTools;
import org.openqa.selenium.devtools.noop.NoOpCdpInfo;

public class CdpVersionFinder {

  private static final int DEFAULT_VERSION_FUDGE_FACTOR = 5;

  private final Integer versionFudgeFactor;

  private final Collection<CdpInfo> infos;


  public CdpVersionFinder() {
    // Starts with an empty info collection, so any no-op fallback from this instance receives no
    // infos.
    this(DEFAULT_VERSION_FUDGE_FACTOR, new ArrayList<CdpInfo>());
  }


  public CdpVersionFinder(int versionFudgeFactor, Collection<CdpInfo> infos) {
    // A negative fudge factor is stored as null
    this.versionFudgeFactor = versionFudgeFactor < 0 ? null : versionFudgeFactor;

    this.infos = infos;
  }

  public Optional<CdpInfo> match(Map<String, Object> versionJson) {
    // A null map, a missing Browser entry or one without a slash gives a null version; otherwise
    // the text after the first slash is kept, so "Chrome/120.0" gives "120.0".
    Object browser = versionJson != null ? versionJson.get("Browser") : null;
    // "Browser" holds the browser name and version separated by "/"
    String browserVersion = 
        (browser != null && browser.toString().contains("/")) ? browser.toString().substring(browser.toString().indexOf("/") + 1) : null;

    return match(browserVersion);
  }

  public Optional<CdpInfo> match(String browserVersion) {
    // The Optional is never empty, because findMatchingVersion never returns null.
    return Optional.of(findMatchingVersion(browserVersion));
  }

  public CdpInfo findMatchingVersion(String browserVersion) {
    CdpInfo result = DevtoolsTools.getDevToolsForChrome(browserVersion, versionFudgeFactor);
    // Fall back to a no-op implementation when no matching version is found
    return result != null ? result : new NoOpCdpInfo(browserVersion, infos);
  }

}
