#!/bin/bash
# Run by Maven in generate-sources: puts each AAR's classes into target/classes, links the app's
# and the AARs' resources with aapt into R classes and an apk, and points Robolectric at them.
set -e
T=target
mkdir -p $T/classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
for aar in $T/aar/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.apk
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.android.tv.settings
EOF
