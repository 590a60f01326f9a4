#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes), compiles their resources and
# the app's with aapt2, links them into target/app.ap_ (read by Robolectric) and writes the R
# classes of the app and of each library into target/generated-sources/r.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/../.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r"
overlays=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        overlays+=(-R "$dir/res.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$work/app-res.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/app.ap_" -I "$target/link-platform.jar" \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay --warn-manifest-validation \
    "${overlays[@]}" -R "$work/app-res.zip" \
    --java "$target/generated-sources/r" --extra-packages "$extra"
