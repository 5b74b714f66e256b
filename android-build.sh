#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin.
#   main: unpack the AARs, make R and the resource package with Debian's aapt, put AAR classes in target/classes
#   test <package>: put test-only AAR classes in target/test-classes and tell Robolectric where the resources are
set -euo pipefail
T=target
unpack() { # $1: folder of .aar files, $2: where their classes go
  for a in "$1"/*.aar; do
    d=$T/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x META-INF/MANIFEST.MF -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
if [ "$1" = main ]; then
  mkdir -p $T/classes $T/generated-sources/r
  unpack $T/aar-main $T/classes
  # aapt v1 does not know aapt2's <id name="x"/>
  find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res=(); pkgs=()
  for a in $T/aar-main/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.ap_
else
  mkdir -p $T/test-classes/com/android/tools
  [ -d $T/aar-test ] && unpack $T/aar-test $T/test-classes
  cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$2
P
fi
