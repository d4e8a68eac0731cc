#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar: their classes go on the class path (test-only
# AARs into test-classes), and aapt links the app's resources with theirs into R and resources.ap_.
set -e
target=$1
framework=$2
cd "$(dirname "$0")/../.."
res=""
packages=""
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/unpacked/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=$target/test-classes
    if [ -e "$target/aar/main/$name.aar" ]; then
        out=$target/classes
        if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
    mkdir -p "$out"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res $res --extra-packages "${packages#:}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
