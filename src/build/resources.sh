#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/, makes R and the resource package with aapt,
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
res=(-S src/main/res)
pkgs=()
unpack() { # $1: folder of AARs, $2: where their classes go, $3: "res" to use their resources
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        if [ ! -f "$aar" ]; then continue; fi
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
        for jar in "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        if [ "$3" = res ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        fi
    done
}
unpack "$t/aars" "$t/classes" res
unpack "$t/test-aars" "$t/test-classes" no

mkdir -p "$t/generated-sources/r"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.telderen.meterapp | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.telderen.meterapp
PROPS
