#!/bin/bash
# Compiles the app's and the AARs' resources with Debian's aapt into R.java files and a resource apk.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/classes
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename $f .aar)
  # An AAR may keep its classes in libs/*.jar beside an empty classes.jar.
  [ -d $d ] || { mkdir -p $d && unzip -q -o $f -d $d && for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && { unzip -q -o $j -d $T/classes || true; }; done; }
done
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $T/aar/*/res/values/values.xml 2>/dev/null || true
S=""; PK=""
for d in $T/aar/*; do
  [ -d $d/res ] || continue
  S="$S -S $d/res"
  PK="$PK:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${PK#:}:com.common.widget $([ -d src/main/assets ] && echo -A src/main/assets) -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valmetia.gaochi
P
