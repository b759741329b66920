#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AARs that copy-dependencies left in TARGET/aars, puts
# their classes on the classpath, makes R for the app and the libraries with Debian's aapt, and
# tells Robolectric where the manifest and the resources apk are.
# Usage: aapt.sh TARGET R_DIR
set -euo pipefail
cd "$(dirname "$0")"
target=$1
rdir=$2

rm -rf "$target/aar" "$rdir"
mkdir -p "$target/aar" "$target/classes" "$rdir" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$rdir" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelbezo.accudart
EOF
