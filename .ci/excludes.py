#!/usr/bin/env python3
"""Writes the files that .ci/fixpoint.sh dropped into pom.xml's compiler <excludes> (main) and the
tests that don't compile into <testExcludes>. Usage: excludes.py EXCLUDED.txt [TEST-EXCLUDED.txt]"""
import re, sys

def patterns(path):
    out = []
    for line in open(path):
        line = line.strip()
        m = re.match(r'(src/main/java/|stubs/|src/test/java/|target/aar/[^/]+/src/)(.*)', line)
        if m:
            out.append(m.group(2))
    return sorted(set(out))

pom = open('pom.xml').read()
main = ''.join('\n          <exclude>%s</exclude>' % p for p in patterns(sys.argv[1]))
pom = re.sub(r'<excludes>.*?</excludes>', '<excludes>%s\n        </excludes>' % main, pom, flags=re.S)
if len(sys.argv) > 2:
    tests = ''.join('\n          <testExclude>%s</testExclude>' % p for p in patterns(sys.argv[2]))
    pom = re.sub(r'<testExcludes>.*?</testExcludes>', '<testExcludes>%s\n        </testExcludes>' % tests, pom, flags=re.S)
open('pom.xml', 'w').write(pom)
