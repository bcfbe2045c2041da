#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes where javac and surefire look (test-only AARs in target/test-classes), and
# links the app's resources with theirs through Debian's aapt, making the R classes,
# target/resources.ap_ and the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=()
pkgs=(de.blinkt.openvpn)
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  out=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.zendenex
PROPS
