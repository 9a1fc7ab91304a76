#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs, compile resources into R with aapt,
# gather the assets and tell Robolectric where the binary resources are.
# Usage (from pom.xml, generate-sources): bash build/android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
repo=$(pwd)
frameworkRes=${1:-/usr/share/android-framework-res/framework-res.apk}
target=$repo/target

# 1. AARs: classes into target/classes, res/ to aapt, package names for R
mkdir -p "$target/classes"
resDirs=()
packages=com.valletor.usrsimplebleassistent
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resDirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

# AARs only the tests use (Robolectric's androidx.test): classes into target/test-classes
mkdir -p "$target/test-classes"
for aar in "$target"/aar-test/*.aar; do
    [ -f "$target/aar/$(basename "$aar")" ] && continue
    unzip -qo -p "$aar" classes.jar > "$target/aar-test/classes.jar" && unzip -qo "$target/aar-test/classes.jar" -d "$target/test-classes"
    rm -f "$target/aar-test/classes.jar"
done

# 2. the one media-capture source the app uses
mkdir -p "$target/generated-sources/mediacapture/org/apache/cordova/mediacapture"
cp node_modules/cordova-plugin-media-capture/src/android/PendingRequests.java \
   "$target/generated-sources/mediacapture/org/apache/cordova/mediacapture/"

# 3. assets: the app's own, with cordova.js from cordova-android
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r src/main/assets/. "$target/assets/"
cp node_modules/cordova-android/bin/templates/project/assets/www/cordova.js "$target/assets/www/"

# 4. R and the resource table
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resDirs[@]}" -A "$target/assets" \
    -I "$frameworkRes" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# 5. Robolectric's binary resources
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$repo/src/main/AndroidManifest.xml
android_custom_package=com.th.peiwang
PROPS
