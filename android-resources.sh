#!/bin/bash
# Build step run by Maven (exec-maven-plugin) before compiling: Maven puts no AAR on a class path,
# so this unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes into
# target/classes, compiles their resources together with the app's into target/kosmos.apk and the R
# classes, and tells Robolectric where that apk is.
set -e
cd target
rm -rf aar/unpacked generated-sources/r
mkdir -p aar/unpacked generated-sources/r classes test-classes/com/android/tools
resources=() packages=()
for aar in aar/*.aar; do
  dir=aar/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id name="x"/> tag.
    grep -rl '<id ' "$dir/res" | xargs -r sed -i 's/<id /<item type="id" /g'
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
manifest=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F kosmos.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/kosmos.apk" "$manifest" \
  > test-classes/com/android/tools/test_config.properties
