#!/bin/bash
# Run by Maven in generate-sources (pom.xml), with the build folder as $1.
# Unpacks the AARs' classes into classes/, links the app's and the libraries' resources with
# Debian's aapt into app-res.apk (ids pinned by res/values/public.xml), compiles the libraries'
# R classes (the app's own R class is the hand-written R.java) and writes Robolectric's
# test_config.properties.
set -e
B="$1"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B/exploded" "$B/generated-sources/aapt" "$B/lstar"
mkdir -p "$B/exploded" "$B/classes" "$B/generated-sources/aapt" "$B/lstar/res/values" \
  "$B/test-classes/com/android/tools"
for a in "$B"/aars/*.aar; do
  d="$B/exploded/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$B/classes"; fi
  done
done
# aapt 1 does not know the short <id name="x"/> form.
find "$B/exploded" -path '*/res/values*' -name '*.xml' \
  -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# android:lStar (API 31) is missing from Debian's framework-res (API 29).
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$B/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$B/lstar/res/values/values.xml"
aapt package -f -x -M "$B/lstar/AndroidManifest.xml" -S "$B/lstar/res" -F "$B/lstar.apk"
RES=()
PKGS=com.miralin.flyylink
for d in "$B"/exploded/*; do
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -I "$B/lstar.apk" \
  -S src/main/res "${RES[@]}" --extra-packages "$PKGS" -J "$B/generated-sources/aapt" -F "$B/app-res.apk"
find "$B/generated-sources/aapt" -name R.java ! -path '*/com/miralin/flyylink/R.java' > "$B/lib-r.txt"
javac -nowarn -d "$B/classes" @"$B/lib-r.txt"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.miralin.flyylink\n' \
  "$PWD/src/main/AndroidManifest.xml" "$B/app-res.apk" > "$B/test-classes/com/android/tools/test_config.properties"
