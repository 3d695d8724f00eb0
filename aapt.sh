#!/bin/sh
# Unpacks the AAR dependencies and runs Debian's aapt: R.java for the app and its libraries, and
# resources.ap_ with the test_config.properties that tells Robolectric where the resources are.
set -e
T=target
rm -rf $T/aar-res && mkdir -p $T/aar-res $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""
PKG=""
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-res/$n; mkdir -p $d
  unzip -q -o "$a" classes.jar AndroidManifest.xml 'res/*' -d $d 2>/dev/null || true
  PKG="$PKG:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  [ -d $d/res ] && RES="$RES -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages ${PKG#:}
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.talravik.sineemobile\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
