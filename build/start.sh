#!/usr/bin/env bash
# The program's start under Robolectric: launches the manifest's launcher activity, prints the
# texts of the screen it reaches and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
exec bash build/test.sh -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
