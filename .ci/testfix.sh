#!/bin/sh
# The tests that compile against the classes .ci/fixpoint.sh left in ../parts/NAME/classes: drops each
# test file with an error until the rest compiles; dropped files in ../parts/NAME/test-excluded.txt.
set -e
cd "$(dirname "$0")/.."
out=../parts/$1
find src/test/java -name '*.java' | sort > $out/tkeep.txt
: > $out/test-excluded.txt
while [ -s $out/tkeep.txt ]; do
  rm -rf $out/tclasses; mkdir -p $out/tclasses
  if javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -d $out/tclasses \
      -cp "$out/classes:target/aar-classes:$(cat ../cp-test.txt)" @$out/tkeep.txt > $out/tfix-javac.txt 2>&1; then break; fi
  grep -oE '^[^ ]*\.java(:[0-9]+: error)' $out/tfix-javac.txt | sed 's/:[0-9]*: error//' | sort -u > $out/tbad.txt
  cat $out/tbad.txt >> $out/test-excluded.txt
  grep -vxFf $out/tbad.txt $out/tkeep.txt > $out/tkeep2.txt || true
  if cmp -s $out/tkeep.txt $out/tkeep2.txt; then head -20 $out/tfix-javac.txt; exit 1; fi
  mv $out/tkeep2.txt $out/tkeep.txt
done
echo "tests compiling: $(wc -l < $out/tkeep.txt); excluded: $(wc -l < $out/test-excluded.txt)"
