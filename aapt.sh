#!/usr/bin/env bash
# Run by the build (mvn generate-sources) after dependency:copy has put the libraries in target/libs.
# Unpacks their classes into target/classes, then links the app's, Capacitor's and the AARs'
# resources with Debian's aapt (v1) into target/resources.ap_, the apk Robolectric reads, with an
# R class for Capacitor and for each library package in target/gen.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/gen
mkdir -p $t/classes/com/android/tools $t/gen $t/aar
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for f in $t/libs/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/libs/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (newer than its framework).
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]+)"\s*/>|<item name="\1" type="id"/>|g
      s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    res+=(-S "$d/res")
  fi
done
rm -f $t/classes/module-info.class
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
  --extra-packages "$pkgs" -F $t/resources.ap_
# The app keeps its checked-in R.java.
rm $t/gen/xyz/selderia/assistant/R.java
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=xyz.selderia.assistant
PROPS
