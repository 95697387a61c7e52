#!/usr/bin/env bash
# Run by the build in target/: puts the Maven deps on the class path and builds the resources with
# Debian's aapt (the library R classes in r/, the resource apk with the assets for Robolectric).
set -e
shopt -s nullglob
top=$(cd .. && pwd)
cap=$top/node_modules/@capacitor/android/capacitor/src/main
rm -rf aar test-aar assets r
mkdir -p assets r classes test-classes/com/android/tools
unpack() { mkdir -p "$2"; (cd "$2" && jar xf "$OLDPWD/$1"); }
for f in deps/*.aar; do unpack "$f" "aar/$(basename "$f" .aar)"; done
for d in aar/*; do unpack "$d/classes.jar" "$d/classes"; done
cp -r aar/*/classes/. classes
for f in test-deps/*.aar; do unpack "$f" "test-aar/$(basename "$f" .aar)"; done
for f in deps/*.jar aar/*/libs/*.jar; do unpack "$f" classes; done
# Robolectric's own AARs: the tests' class path only.
for f in test-aar/*/classes.jar; do unpack "$f" test-classes; done
rm -f classes/module-info.class
# aapt 1 wants <item type="id"> where the AARs use aapt2's <id/>. Debian's framework-res (API 29)
# lacks android:lStar (API 31): core's styleable gets an attr of its own in its place, which keeps
# the R field ColorStateListItem_android_lStar that core's classes read.
sed -i -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' aar/*/res/values*/*.xml
cp -r "$top/src/main/assets/." "$cap/assets/." assets
# R classes for the libraries whose classes use them; the committed ones (the app's, and viewpager's,
# whose classes use none) are not written again.
packages=$(for d in aar/*; do
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    grep -rqa "${p//.//}/R\\$" "$d/classes" && echo "$p"
done | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$top/src/main/res" -S "$cap/res" $(for d in aar/*/res; do echo "-S $d"; done) -A assets \
    --custom-package com.getcapacitor.android --extra-packages "$packages" -J r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' \
    "$top/src/main/AndroidManifest.xml" "$PWD/assets" "$PWD/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
