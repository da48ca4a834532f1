#!/usr/bin/env bash
# Starts the app: builds it, then runs src/test/.../StartExample.kt, which starts stubs/server.py,
# launches MainActivity under Robolectric, prints the texts on screen and writes target/screens/start.png.
set -euo pipefail
cd "$(dirname "$0")"
bash tools/install-deps.sh
mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
