#!/usr/bin/env bash
# Runs before Maven's compile, in place of the Android Gradle plugin: puts the classes of every AAR
# the pom names into target/aar/classes.jar, makes R (app, libraries, the splash stand-in) and the
# resource APK with Debian's aapt, writes a debug build's BuildConfig and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target/aar
rm -rf "$T" target/aapt target/generated-sources/aapt
mkdir -p "$T/files" "$T/classes" target/aapt/test-config/com/android/tools target/generated-sources/aapt

mvn -q -B -P aars dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$T/files"

res_args=(-S src/main/res)
packages=(org.devio.rn.splashscreen)
for aar in "$T"/files/*.aar; do
  dir="$T/unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
jar cf "$T/classes.jar" -C "$T/classes" .

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/aapt -F target/aapt/resources.ap_

cat > target/generated-sources/aapt/com/cybemex/awardwallet/BuildConfig.java <<EOF
package com.cybemex.awardwallet;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
EOF

cat > target/aapt/test-config/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/aapt/resources.ap_
android_custom_package=com.cybemex.awardwallet
EOF
