#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs' classes into target/classes, makes the
# R classes and target/resources.apk from their res/ with Debian's aapt, and tells Robolectric
# where the manifest and the resources are.
set -eu
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/aar-assets"
res_args=()
pkgs=()
for aar in "$t"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/aar-assets/"
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && [ "$pkg" != it.garvaren.fidelity ] && pkgs+=("$pkg")
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 (API 29) reads neither android:lStar (API 31) nor <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/lStar/d' \
            -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A "$t/aar-assets" \
    --min-sdk-version 26 --target-sdk-version 34 --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.apk
android_custom_package=it.garvaren.fidelity
PROPS
