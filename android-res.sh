#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied to target/aars, packages
# the app's and the libraries' resources with Debian's aapt v1 and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/manifest"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ]; then
        # aapt v1 reads no aapt2-style <id name="x"/>.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
# aapt v1 knows the attributes of API 29 only.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$t/manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]:1}")
# A library package as the custom package keeps aapt from writing com.dralaria.btlpult.R.
aapt package -f -m --auto-add-overlay --no-crunch -M "$t/manifest/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$t/generated-sources/r" \
    --custom-package "${pkgs[0]}" --extra-packages "$extra" -F "$t/btlpult.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/btlpult.ap_
android_merged_manifest=$t/manifest/AndroidManifest.xml
android_custom_package=com.dralaria.btlpult
EOF
