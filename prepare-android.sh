#!/bin/sh
# Does for Maven what Android's Gradle plugin does before javac: installs Capacitor from npm, puts the
# classes of the AARs (copied to target/aar/<scope> by the pom) on the class path, compiles the app's,
# Capacitor's and the AARs' resources with aapt into one resources apk with R for every library
# package, merges the assets, and points Robolectric at all of it.
set -e
cd "$(dirname "$0")"
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
for f in $t/aar/*/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  case $f in $t/aar/test/*) c=$t/test-classes ;; *) c=$t/classes ;; esac
  unzip -qo "$d/classes.jar" -d $c
done
# aapt links against API 29, which lacks android:lStar (API 31) that androidx.core declares, and
# knows ids only as <item type="id">.
sed -i -e '/lStar/d' -e 's/<id name=/<item type="id" name=/' $t/aar/*/*/res/values/values.xml
rm -rf $t/assets $t/r && mkdir -p $t/assets $t/r $t/test-classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. $t/assets
packages=com.getcapacitor.android$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' $t/aar/compile/*/AndroidManifest.xml $t/aar/runtime/*/AndroidManifest.xml | tr -d '\n')
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res $(for r in $t/aar/compile/*/res $t/aar/runtime/*/res; do echo "-S $r"; done) \
  -A $t/assets -J $t/r -F $t/resources.ap_ --extra-packages "$packages"
# The app keeps its own committed R.
rm -rf $t/r/ru
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.pelrorex.cashyou
END
