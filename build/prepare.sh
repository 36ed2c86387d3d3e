#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that maven-dependency-plugin
# copied, generates R with aapt, writes Robolectric's test_config.properties and builds the JNI
# stand-in (stubs/lossconverter).
set -euo pipefail
T=$1
ROOT=$(pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/x" "$T/generated-sources/r" "$T/native" \
  "$T/generated-test-config/com/android/tools"

unpack() { # aar dir, classes destination
  for aar in "$T/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/x/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
      done
    fi
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

RES=(-S "$ROOT/src/main/res")
PKGS=io.github.tortetor.music
for aar in "$T/aar/main"/*.aar; do
  d="$T/aar/x/$(basename "$aar" .aar)"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" -A "$ROOT/src/main/assets" \
  -I "$FRAMEWORK" --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/generated-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.fennovo.fac
PROPS

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
LIB="$T/native/liblossconverter.so"
SRC="$ROOT/stubs/lossconverter/lossconverter.c"
if [ -e "$SRC" ] && { [ ! -e "$LIB" ] || [ "$SRC" -nt "$LIB" ]; }; then
  gcc -shared -fPIC -O2 -pthread -I"$JH/include" -I"$JH/include/linux" "$SRC" -o "$LIB"
fi
