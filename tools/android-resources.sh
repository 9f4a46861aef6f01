#!/usr/bin/env bash
# Build step (run by Maven in generate-sources, after the AARs are copied to target/aars): unpacks each
# AAR's classes into target/classes (Robolectric's androidx.test ones into target/test-classes) and runs
# aapt once, making R.java for the app and every library, and target/resources.ap_ for Robolectric.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
work=target/aar-unpacked
rm -rf "$work" target/generated-sources/r
mkdir -p "$work" target/classes target/test-classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    classes=target/classes
    case $name in androidx.test.*) classes=target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    [ "$classes" = target/classes ] || continue
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
    -J target/generated-sources/r -F target/resources.ap_
