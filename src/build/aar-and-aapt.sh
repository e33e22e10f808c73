#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied out, puts their classes on the class
# paths (main AARs in target/classes, test-only ones in target/test-classes), and runs aapt
# over the app's and the AARs' resources: R.java for each package, and the binary resource
# package that Robolectric reads.
set -euo pipefail
aars=$1 target=$2 framework=$3
extra=() res=()
for kind in main test; do
    dest=$target/classes
    [ "$kind" = test ] && dest=$target/test-classes
    mkdir -p "$dest"
    for aar in "$aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
        if [ "$kind" = main ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$pkg" ] && extra+=("$pkg")
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
        fi
    done
done
gen=$target/generated-sources/r
mkdir -p "$gen"
extra_packages=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$gen" ${extra_packages:+--extra-packages "$extra_packages"} \
    -F "$target/resources.ap_"
