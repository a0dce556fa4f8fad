#!/usr/bin/env bash
# Run by the pom: unpacks the androidx and material aars, compiles all resources with aapt into target/app.apk
# and the libraries' R classes, and points Robolectric at that apk (com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/x" "$T/gen" && mkdir -p "$T/x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
for a in "$T"/aar-test/*.aar; do unzip -qo "$a" classes.jar -d "$T/x/t" && unzip -qo "$T/x/t/classes.jar" -d "$T/test-classes" -x 'META-INF/MANIFEST.MF'; done
res=(-S src/main/res) pkgs=()
for a in "$T"/aar/*.aar; do
  d=$T/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # Syntax that aapt1 does not read, written the older way.
  find "$d/res" -name '*.xml' -exec sed -i -E -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.apk"
rm "$T/gen/com/lanlato/cleanbox/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lanlato.cleanbox\n' \
  "$T/app.apk" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
