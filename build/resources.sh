#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and links all resources with Debian's aapt:
# classes go to target/classes (test-only AARs to target/test-classes), R classes of Capacitor and
# of each AAR to target/generated-sources/r, the linked resources to target/resources.ap_.
# Usage: build/resources.sh <capacitor's src/main>
set -euo pipefail
cap=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$t/classes
    [[ $aar == */test-aars/* ]] && classes=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
done
# core-splashscreen's values-v31 names API 31 attributes that Debian's framework-res (API 29) lacks.
rm -rf "$t"/aar/core-splashscreen-*/res/values-v31
res=()
for dir in "$t"/aar/*/res; do res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"
# The app compiles against its committed R.java.
rm "$t/generated-sources/r/com/mellerio/app/R.java"
