#!/usr/bin/env bash
# Puts the AndroidX aars' classes on the classpath and makes R with Debian's aapt (v1).
# Run by the build (exec-maven-plugin, generate-sources): android-resources.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

resources=()
packages=()
for scope in main test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest"; fi
    for jar in "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31, unknown to framework-res 29)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
  --extra-packages "$extra" -I "$framework" -J "$gen" -F "$target/resources.ap_" "${assets[@]}"

# the library code reads ColorStateListItem_android_lStar, whose attribute was dropped above
find "$gen" -name R.java -exec sed -i \
  's/^\([[:space:]]*\)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
