#!/usr/bin/env bash
# Unpacks the AARs (classes to the class path, res to aapt), makes R and the resource table with
# Debian's aapt, and writes Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r
unpack() { # aar, classes dir
  local aar=$1 out=$2 name; name=$(basename "$aar" .aar)
  [ -f "$T/aar-res/$name.done" ] && return 0
  local tmp=$T/aar-res/$name; rm -rf "$tmp"; mkdir -p "$tmp" "$out"
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$tmp/res" ]; then
    grep -rl '<id name=' "$tmp/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' || true
  fi
  touch "$T/aar-res/$name.done"
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes-aar; done
for a in $T/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" $T/test-classes-aar; done
cp -a $T/classes-aar/. $T/classes/
[ -d $T/test-classes-aar ] && cp -a $T/test-classes-aar/. $T/test-classes/
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar-res/$(basename "$a" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res") && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=uk.co.evbenia.hybrid
P
