#!/bin/sh
# Opens each library AAR (classes into target/classes) and apklib (sources and res), then makes R.java
# for the app and each library with resources, and the resource package that Robolectric loads.
# OUT (default target) lets a part build its own R into a folder of its own.
set -e
cd "$(dirname "$0")/.."
out=${OUT:-target}
mkdir -p target/classes $out/generated-sources/r target/test-classes/com/android/tools
res="-S src/main/res" pkgs=""
for aar in target/aar/*.aar target/aar/*.apklib; do
  [ -f "$aar" ] || continue
  d=${aar%.*}
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$(basename "$aar")")
  for c in target/classes target/aar-classes; do
    [ -f "$d/classes.jar" ] && mkdir -p $c && (cd $c && jar xf "../../$d/classes.jar" && rm -rf META-INF)
  done
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J $out/generated-sources/r -F $out/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
