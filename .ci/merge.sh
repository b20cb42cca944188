#!/bin/sh
# The lead's merge: what compiles joins the build (pom <excludes>/<testExcludes> from the fixpoints).
set -e
cd "$(dirname "$0")/.."
sh .ci/aapt.sh >/dev/null
.ci/partc.sh lead >/dev/null
.ci/fixpoint.sh lead | tail -1
.ci/testfix.sh lead | tail -1
python3 .ci/excludes.py ../parts/lead/excluded.txt ../parts/lead/test-excluded.txt
