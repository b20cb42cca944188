#!/bin/sh
# Runs Robolectric test classes against a part's classes (../parts/NAME/classes from .ci/fixpoint.sh),
# without Maven. Needs `mvn dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=../cp-test.txt`.
# Usage: .ci/partt.sh NAME cn.evvinix.run.SomeTest ...
set -e
cd "$(dirname "$0")/.."
out=../parts/$1; shift
mkdir -p $out/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $out/test-classes/com/android/tools/test_config.properties
cp src/test/resources/robolectric.properties $out/test-classes/
cp=$out/classes:target/aar-classes:$(cat ../cp-test.txt)
find src/test/java -name '*.java' > $out/tests.txt
javac -nowarn -encoding UTF-8 -XDshould-stop.ifError=FLOW -d $out/test-classes -cp "$cp" @$out/tests.txt 2>&1 | grep -E 'error' | head -30 || true
# Own network namespace: each run has its own 127.0.0.1, so parallel runs don't clash on port 26001.
unshare -n sh -c 'ip link set lo up; exec "$@"' sh java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=$PWD/target/native \
    -cp "$out/test-classes:$cp" org.junit.runner.JUnitCore "$@"
