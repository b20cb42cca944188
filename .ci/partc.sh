#!/bin/sh
# A part's compile, beside the Maven build: R from src/main/res and the libraries' res into $OUT,
# then javac over the whole tree (src/main/java, stubs, apklib sources) with every error reported.
# Needs one `mvn -q generate-sources` and `mvn dependency:build-classpath -Dmdep.outputFile=../cp.txt` first.
# Usage: .ci/partc.sh NAME [PATH-FILTER]   errors go to ../parts/NAME/errors.txt
set -e
cd "$(dirname "$0")/.."
out=../parts/$1; filter=${2:-.}
mkdir -p $out/r $out/classes
res="-S src/main/res" pkgs=""
for d in target/aar/*/; do
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J $out/r -F $out/resources.ap_
find src/main/java stubs target/aar/*/src $out/r -name '*.java' > $out/files.txt
# The pom's <excludes> stay out too (INCLUDE=path/File.java brings one back for a try).
sed -n 's|.*<exclude>\(.*\)</exclude>.*|/\1|p' pom.xml | grep -vF "${INCLUDE:-//}" > $out/pom-excludes.txt || true
grep -vFf $out/pom-excludes.txt $out/files.txt > $out/files2.txt || true; mv $out/files2.txt $out/files.txt
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -d $out/classes \
  -cp "$(cat ../cp.txt):target/aar-classes" @$out/files.txt > $out/javac.txt 2>&1 || true
grep -E '^[^ ].*\.java:[0-9]+: error' $out/javac.txt | grep -- "$filter" > $out/errors.txt || true
echo "$(wc -l < $out/errors.txt) errors matching '$filter' (all: $(grep -cE '\.java:[0-9]+: error' $out/javac.txt)); details in $out/javac.txt"
