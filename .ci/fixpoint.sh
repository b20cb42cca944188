#!/bin/sh
# The largest part of the tree that compiles: javac over everything, drop each file with an error,
# again until none is left. Classes land in ../parts/NAME/classes; the dropped files in
# ../parts/NAME/excluded.txt (the pom's <excludes>). Run .ci/partc.sh NAME first (it makes R).
set -e
cd "$(dirname "$0")/.."
out=../parts/$1
find src/main/java stubs target/aar/*/src -name '*.java' | sort > $out/keep.txt
: > $out/excluded.txt
i=0
while :; do
  i=$((i+1))
  rm -rf $out/classes; mkdir -p $out/classes
  cat $out/keep.txt > $out/all.txt; find $out/r -name '*.java' >> $out/all.txt
  if javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -d $out/classes \
      -cp "$(cat ../cp.txt):target/aar-classes" @$out/all.txt > $out/fix-javac.txt 2>&1; then break; fi
  grep -oE '^[^ ]*\.java(:[0-9]+: error)' $out/fix-javac.txt | sed 's/:[0-9]*: error//' | sort -u > $out/bad.txt
  [ -s $out/bad.txt ] || { cat $out/fix-javac.txt | head -20; exit 1; }
  cat $out/bad.txt >> $out/excluded.txt
  grep -vxFf $out/bad.txt $out/keep.txt > $out/keep2.txt || true
  if cmp -s $out/keep.txt $out/keep2.txt; then grep -A3 error $out/fix-javac.txt | head -20; exit 1; fi
  mv $out/keep2.txt $out/keep.txt
  echo "round $i: dropped $(wc -l < $out/bad.txt), $(wc -l < $out/keep.txt) left"
done
sort -u -o $out/excluded.txt $out/excluded.txt
echo "compiles: $(wc -l < $out/keep.txt) files; excluded: $(wc -l < $out/excluded.txt)"
