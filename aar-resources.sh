#!/usr/bin/env bash
# Build step (called by the pom at generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into TARGET/aars, puts their classes into TARGET/classes, runs aapt over the app's res and
# theirs (R classes into TARGET/generated-sources/r, resources into TARGET/resources.ap_) and writes
# the test_config.properties that Robolectric reads.
# Usage: aar-resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

# The package a manifest declares.
manifest_package() {
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1
}

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 takes ids only as <item type="id" .../>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -I "$framework" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$(manifest_package "$root/src/main/AndroidManifest.xml")
PROPS
