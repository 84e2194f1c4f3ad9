#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs onto the class path, makes R.java and the
# resource apk with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/aapt $T/test-classes/com/android/tools
ress=() pkgs=()
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] && sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' "$v"
    done
  fi
  [ -d "$d/res" ] && ress+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${ress[@]}" \
  "${assets[@]}" -I "$FRAMEWORK_RES" -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/aapt/resources.ap_
# aapt stores a .gz asset unpacked under its name without .gz; put the .gz assets in as they are.
[ -d src/main/assets ] && (cd src/main && zip -q -0 -X ../../$T/aapt/resources.ap_ assets/*.gz)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=com.torsatec
P
# JNI libraries native_detector and native_guard for this machine (x86-64 or arm64), found by the
# tests through java.library.path=target/native.
[ -f "${JAVA_HOME:-}/include/jni.h" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
for lib in native_detector native_guard; do
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $T/native/lib$lib.so src/main/c/$lib.c -ldl
done
