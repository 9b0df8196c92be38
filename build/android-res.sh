#!/usr/bin/env bash
# Unpacks the classes of the AARs that Maven copied to target/aars/<main|test> and, for main,
# makes R and target/resources.ap_ with Debian's aapt (see README).
set -euo pipefail
kind=$1
T=${2:-target}
out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
mkdir -p "$out"
for aar in "$T"/aars/"$kind"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # unzip exits 11 where a jar holds no entries.
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$out" || [ $? = 11 ]; }
  done
done
[ "$kind" = main ] || exit 0

resdirs=(); pkgs=()
for dir in "$T"/aar-x/*; do
  [ -d "$dir/res" ] || continue
  # aapt v1 does not read <id name="x"/> nor the API 31 attribute android:lStar.
  { grep -rl --include="*.xml" -e "<id name=" -e "android:lStar" "$dir/res" || true; } | while read -r f; do
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' "$f"
  done
  resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/r-src"; mkdir -p "$T/r-src"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r-src" -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar on SDK >= 31: alias it to ColorStateListItem_lStar.
find "$T/r-src" -name R.java -exec sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar ?= ?([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -d "$out" $(find "$T/r-src" -name R.java)
