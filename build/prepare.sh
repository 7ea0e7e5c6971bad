#!/bin/bash
# Build step run by Maven in `initialize`: unpacks the AARs that Maven copied to target/aars,
# puts their classes on the main and test class paths, makes R with aapt, and writes the
# resource package and test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p "${1:-target}"
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/build-src"
mkdir -p "$T/test-manifest" "$T/classes" "$T/test-classes/com/android/tools" "$T/gen"

unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*/*.aar; do
    [ "$1" != "$T/aars/main" ] && [ -d "$T/aars/main/$(basename "$(dirname "$aar")")" ] && continue
    d=$T/aar/$(basename "$aar" .aar)
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar" */>##g' -e 's# format="(enum|flags)"##g' {} +
    fi
    touch "$d/.done"
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

res=() pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$FW" -J "$T/gen" -F "$T/app.ap_"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen" -name R.java)

# Robolectric resolves activities only from the manifest of the resources it loads: the test manifest
# adds the ComponentActivity that compose test rules start.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$FW" -F "$T/test.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/test.ap_
android_custom_package=com.melvinor.watchpost
END
