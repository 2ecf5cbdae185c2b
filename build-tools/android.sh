#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) with the build directory as $1; see ../shared/BUILD.md.
# Unpacks the AARs (and jars) that maven-dependency-plugin fetched into the class folders, links the
# resources with Debian's aapt into app-res.apk and writes R.java for every AAR package.
set -euo pipefail; shopt -s nullglob
B=$1 FW=/usr/share/android-framework-res/framework-res.apk
cd "$(dirname "$0")/.."
unpack() { # $1: fetched artifacts, $2: class folder
    mkdir -p "$2"
    for f in "$1"/*.jar "$1"/*.aar; do
        d=${f%.*}
        [ "$d/.done" -nt "$f" ] && continue
        rm -rf "$d" && mkdir -p "$d"
        if [ "${f##*.}" = aar ]; then unzip -qo "$f" -d "$d"; else cp "$f" "$d/classes.jar"; fi
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -x '*module-info.class' -d "$2"; done
        touch "$d/.done"
    done
}
unpack "$B/aar/main" "$B/classes"
unpack "$B/aar/test" "$B/test-classes"

# Platform attrs newer than the framework-res.apk of API 29, at their public ids
A=$B/android-attrs
mkdir -p "$A/res/values"
cp build-tools/android-attrs.xml "$A/res/values/"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/AndroidManifest.xml"
aapt package -f -x -M "$A/AndroidManifest.xml" -S "$A/res" -F "$A.apk"

# App resources first, AAR resources as overlays; aapt v1 wants <item type="id"> for aapt2's <id/>
res=() pkgs=()
for d in "$B"/aar/main/*/res; do
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d"/values*/*.xml 2>/dev/null || true
    res+=(-S "$d")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/../AndroidManifest.xml" | head -1)")
done
R=$B/generated-sources/r
rm -rf "$R" && mkdir -p "$R"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FW" -I "$A.apk" -J "$R" --output-text-symbols "$B" -F "$B/app-res.apk" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" > "$B/aapt.log" 2>&1 || { cat "$B/aapt.log"; exit 1; }
grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' "$B/aapt.log" || true
rm "$R/ru/ralbevel/student/R.java"   # the first commit's R.java is compiled instead

mkdir -p "$B/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$B/app-res.apk" \
    "android_custom_package=ru.ralbevel.student" > "$B/test-classes/com/android/tools/test_config.properties"
