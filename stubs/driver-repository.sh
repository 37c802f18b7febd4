#!/usr/bin/env bash
# STAND-IN for the vendor's Maven repository of WebDriver zips (MavenWebDriverManager's REPOSITORY_URL),
# which cannot be reached here. Lays out in the folder given (default target/driver-repository) a Maven
# repository holding Debian's chromedriver as org.nordador.selenium.webdriver:chromedriver:<its
# version>:zip:linux64, and prints its URL. A run with -Dorqa.maven.mirror=<that URL>
# -Dorqa.web.downloadMissingDrivers=true -Dorqa.web.webDriverManager=maven then fetches it into the
# drivers cache when a Chromium launch is given no driver.
set -euo pipefail
repo=$(realpath -m "${1:-target/driver-repository}")
driver=$(readlink -f "${2:-/usr/bin/chromedriver}")
version=$("$driver" --version | awk '{print $2}')
dir="$repo/org/nordador/selenium/webdriver/chromedriver"
tmp=$(mktemp -d)
cp "$driver" "$tmp/chromedriver"
mkdir -p "$dir/$version"
(cd "$tmp" && python3 -m zipfile -c "$dir/$version/chromedriver-$version-linux64.zip" chromedriver)
rm -rf "$tmp"
cat > "$dir/maven-metadata.xml" <<XML
<metadata><groupId>org.nordador.selenium.webdriver</groupId><artifactId>chromedriver</artifactId>
<versioning><versions><version>$version</version></versions></versioning></metadata>
XML
echo "file:$repo/"
