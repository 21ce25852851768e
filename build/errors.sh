#!/bin/bash
# Compiles the whole main version, the files on pom.xml's list of those that don't compile yet
# included (other versions and pieces, the list's first group, stay out), and prints the
# compiler errors counted per file; the whole log is target/errors.log.
cd "$(dirname "$0")/.."
mvn -q -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null || exit 1
pattern=$(sed -n '/<excludes/,/MAIN-EXCLUDES/s|.*<exclude>\(.*\)</exclude>.*|\1|p' pom.xml |
  sed 's|\.|\\.|g; s|\*\*|@|g; s|\*|[^/]*|g; s|@/|(.*/)?|g; s|@|.*|g' | paste -sd'|')
find src/main/java stubs target/generated-sources -name '*.java' 2>/dev/null |
  grep -Ev "^src/main/java/($pattern)\$" > target/all-sources.txt
rm -rf target/errors-classes; mkdir -p target/errors-classes
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -d target/errors-classes \
  -cp "target/classes:$(cat target/cp.txt)" @target/all-sources.txt > target/errors.log 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' target/errors.log | cut -d: -f1 | sort | uniq -c | sort -rn
grep -E '^[0-9]+ errors?$' target/errors.log || echo "no errors"
