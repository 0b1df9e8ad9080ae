#!/usr/bin/env bash
# Unpacks the .aar libraries (classes into target/classes, res/ for aapt) and has Debian's aapt
# make R.java and the resource package that Robolectric loads.
set -euo pipefail
aar=target/aar
mkdir -p target/classes/com/android/tools target/generated-sources/r
for f in "$aar"/*.aar; do
  d="$aar/$(basename "$f" .aar)"
  unzip -o -q -d "$d" "$f"
  (cd target/classes && unzip -o -q "../../$d/classes.jar" -x 'META-INF/*')
done
aapt package -f -m --auto-add-overlay \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -S "$aar/actionbarsherlock-4.4.0/res" -S "$aar/appmsg-1.2.0/res" -S "$aar/android.joda-2.9.9/res" \
  --extra-packages com.android.api:com.actionbarsherlock:com.devspark.appmsg:net.danlew.android.joda \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.lanrabex.social\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/classes/com/android/tools/test_config.properties
