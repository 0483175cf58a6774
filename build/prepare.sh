#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for: fetches Capacitor's Android sources from
# npm, puts each AAR's classes.jar into target/classes, packages all resources and assets with
# Debian's aapt into target/app.ap_ (read by Robolectric), and makes the local HTTPS server's key.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; CAP=$1
if [ ! -d $T/capacitor ]; then
  mkdir -p $T/npm
  (cd $T/npm && npm pack --silent "@capacitor/android@$CAP" >/dev/null && tar xzf "capacitor-android-$CAP.tgz")
  mv $T/npm/package/capacitor $T/capacitor
fi
mkdir -p $T/classes $T/aar-res $T/aapt-r $T/assets
res=(-S src/main/res -S $T/capacitor/src/main/res)
pkgs=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=$T/aar-res/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    # aapt reads ids in the older <item type="id"> form only, and knows the framework's attributes
    # up to API 29 (Debian's framework-res), so the API 31 android:lStar is left out
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=" "$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
cp -r $T/capacitor/src/main/assets/. src/main/assets/. $T/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
  -J $T/aapt-r -F $T/app.ap_
# One R for each library package. The app's own R is src/main/java/com/bellario/app/R.java: its ids
# are pinned in res/values/public.xml.
for p in $pkgs; do
  mkdir -p $T/generated-sources/r/${p//.//}
  sed "s/^package .*;/package $p;/" $T/aapt-r/R.java > $T/generated-sources/r/${p//.//}/R.java
done
[ -f $T/local.p12 ] || keytool -genkeypair -keystore $T/local.p12 -storetype PKCS12 -storepass changeit \
  -alias local -keyalg RSA -dname CN=hub.example -ext SAN=dns:hub.example,dns:app.example -validity 3650 2>/dev/null
