#!/bin/bash
# generate-sources step of pom.xml: unpacks the support AARs (classes into target/classes, res for aapt),
# makes R for the app and each library package with Debian's aapt, the resource apk that Robolectric
# reads (test_config.properties), and the Java of src/main/aidl with Debian's aidl.
set -e
target=$1 gen=$2 apk=$3
cd "$(dirname "$0")/.."
rm -rf "$gen" "$target/aar-res"
mkdir -p "$gen" "$target/classes" "$target/aar-res" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" || true
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
find "$gen" -name Manifest.java -delete  # the app keeps its own Manifest.java
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
for monitor in "$target"/test-aar/*.aar; do
  unzip -q -p "$monitor" classes.jar > "$target/test-aar/monitor-classes.jar"
done
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -exec aidl -Isrc/main/aidl -o"$gen" {} \;
fi
