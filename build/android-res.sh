#!/usr/bin/env bash
# Unpacks each AAR, puts its classes on the class path (target/classes), links the AARs' res with
# the app's own through Debian's aapt, and writes R.java for the AAR packages, the resource APK
# and the test_config.properties through which Robolectric finds the app.
# Usage: build/android-res.sh FRAMEWORK_RES_APK (run from the project folder, after Maven has
# copied the AARs into target/aar).
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-res" "$t/generated-sources/r" "$t/aar-x"
mkdir -p "$t/aar-res" "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aar/*.aar; do
  n=$(basename "$f" .aar) d=$t/aar-x/$n
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$t/aar-res/$n"
  res+=(-S "$t/aar-res/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Two fix-ups that Debian's aapt needs: <id name="X"/> in values, and androidx.core's lStar.
find "$t/aar-res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
find "$t/aar-res" -name values.xml -exec sed -i '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$1" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/app-res.apk"
# The app's own R.java is the committed one; public.xml keeps aapt's ids equal to it.
rm "$t/generated-sources/r/com/quanelor/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app-res.apk
android_custom_package=com.quanelor.app
P
