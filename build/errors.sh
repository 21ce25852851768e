#!/bin/bash
# Compiles the whole main version, the files on pom.xml's list of those that don't compile yet
# included (other versions and pieces, the list's first group, stay out), and prints the
# compiler errors counted per file; the whole log is $BUILD_DIR/errors.log (BUILD_DIR: target by default).
cd "$(dirname "$0")/.."
t=$(realpath -m "${BUILD_DIR:-target}")
mvn -q -B -Dbuild.dir="$t" generate-sources dependency:build-classpath -Dmdep.outputFile="$t/cp.txt" >/dev/null || exit 1
pattern=$(sed -n '/<excludes/,/MAIN-EXCLUDES/s|.*<exclude>\(.*\)</exclude>.*|\1|p' pom.xml |
  sed 's|\.|\\.|g; s|\*\*|@|g; s|\*|[^/]*|g; s|@/|(.*/)?|g; s|@|.*|g' | paste -sd'|')
find src/main/java stubs "$t/generated-sources" -name '*.java' 2>/dev/null |
  grep -Ev "^src/main/java/($pattern)\$" > "$t/all-sources.txt"
rm -rf "$t/errors-classes"; mkdir -p "$t/errors-classes"
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -d "$t/errors-classes" \
  -cp "$t/classes:$(cat "$t/cp.txt")" @"$t/all-sources.txt" > "$t/errors.log" 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' "$t/errors.log" | cut -d: -f1 | sort | uniq -c | sort -rn
grep -E '^[0-9]+ errors?$' "$t/errors.log" || echo "no errors"
