#!/usr/bin/env bash
# Serialized compile for parallel helpers: prints compiler errors as path:line:col message.
# Usage: bash .dev/compile.sh [test-compile]   (default goal: compile)
cd "$(dirname "$0")/.."
goal=${1:-compile}
flock /tmp/nexora-build.lock mvn -q -B -o -Dstyle.color=never $goal > /tmp/nexora-last-build.log 2>&1
rc=$?
grep -aE '\[ERROR\] (e: )?file://' /tmp/nexora-last-build.log | sed -E 's#^\[ERROR\] (e: )?file:///work/main/##' | sort -u
[ $rc -eq 0 ] && echo "BUILD OK" || { grep -aq 'file://' /tmp/nexora-last-build.log || grep -a -m5 ERROR /tmp/nexora-last-build.log; echo "BUILD FAILED"; }
