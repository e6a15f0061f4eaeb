#!/usr/bin/env bash
# Start the app (its LAUNCHER activity, found through the manifest) under Robolectric with plain
# `java`, no Maven and no test report: the stand-in weather server in process, then prints what is
# on screen and saves a screenshot.
# Needs a prior `mvn -B verify` (or `mvn -B test-compile`).   Usage: build/run-app.sh [out.png]
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -Drobolectric.usePreinstrumentedJars=false -Dscreenshot="${1:-target/launch.png}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" yo.app.LaunchApp
