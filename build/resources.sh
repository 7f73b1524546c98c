#!/usr/bin/env bash
# Unpacks the AARs onto the class path and makes R and the resource table (with the app's assets) with Debian's aapt.
set -e
for a in target/aar/*.aar; do
  unzip -qo "$a" -d "${a%.aar}"
  [ -f "${a%.aar}/classes.jar" ] && unzip -qo "${a%.aar}/classes.jar" -d target/classes
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:com.mobeta.android.dslv:com.pnikosis.materialishprogress:com.astuetz.pagerslidingtabstrip:com.mixpanel.android:io.elretro.oyster \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  $(for d in target/aar/*/res; do [ -d "$d" ] && [ "$d" != target/aar/actionbarsherlock/res ] && echo -S "$d"; done) \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# aapt also writes Manifest.java into each extra package; the project ships com.mobeta.android.dslv.Manifest itself.
rm -f target/generated-sources/r/com/mobeta/android/dslv/Manifest.java
