#!/usr/bin/env bash
set -eu
T=target; A=$T/aar; G=$T/generated-sources/r
for f in $A/*.aar; do [ -d ${f%.aar} ] || unzip -qo $f -d ${f%.aar}; done
for d in $A/*/res; do
  find $d -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  find $d -path '*values*' -name '*.xml' -exec sed -i -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u | paste -sd:)
mkdir -p $G $T/classes $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in $A/*/res; do echo "-S $d"; done) -I /usr/share/android-framework-res/framework-res.apk \
  -J $G -F $T/resources.ap_ --extra-packages $pkgs --custom-package ru.obterel.android
java ViewBindings.java src src/main/res/layout $G
find $G -name R.java -exec sed -i 's/^\(\s*public static int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' {} +
for j in $A/*/classes.jar; do unzip -qo $j -d $T/classes; done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.obterel.android
P
