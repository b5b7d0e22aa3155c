#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the support-library AARs that
# copy-dependencies put in target/aars (and Robolectric's test AARs in target/test-aars), puts
# their classes on the class paths, and runs Debian's aapt to make R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for a in $t/aars/*.aar $t/test-aars/*.aar; do
    [ -f "$a" ] || continue
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=$t/classes
    case "$a" in $t/test-aars/*) out=$t/test-classes ;; esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
