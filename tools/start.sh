#!/usr/bin/env bash
# Starts the app: the stand-in server of stubs/, MainActivity under Robolectric pointed at it,
# and a screenshot of the first screen in target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/screenshots/start.png"
