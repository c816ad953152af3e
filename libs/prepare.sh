#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: their classes (and libs/*.jar) go to
# target/classes; their res/ go to one aapt run with the app's manifest, which writes every R.java
# (compiled next by maven-compiler) and target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")"
t=target
manifest=../src/main/AndroidManifest.xml
if [ -f $t/resources.ap_ ] && [ $t/resources.ap_ -nt pom.xml ] && [ $t/resources.ap_ -nt $manifest ]; then exit 0; fi
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt1 with the API 29 framework knows neither the <id/> shorthand nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M $manifest \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J $t/generated-sources/r -F $t/resources.ap_
# ColorStateListInflaterCompat reads the dropped android:lStar index: alias it to the lStar one.
sed -i -E 's/^([[:space:]]*public static int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/' \
  $t/generated-sources/r/androidx/core/R.java
