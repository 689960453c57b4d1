#!/usr/bin/env bash
# Makes the androidx AARs usable by Maven: unpacks their classes into target/classes (main) and
# target/test-classes (test), runs Debian's aapt over the app's and the libraries' resources for R
# and the resource apk, and writes the test config Robolectric reads. Called by the pom.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/r"

unpack() { # unpack <copied dir> <classes dir>
  for f in "$1"/*; do
    local name; name=$(basename "$f"); name=${name%.*}
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$2"; continue; fi
    local x="$T/aar-res/$name"
    mkdir -p "$x"; unzip -qo "$f" -d "$x"
    unzip -qo "$x/classes.jar" -d "$2"
    for j in "$x"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# aapt 1 on API 29 reads neither <id name=…/> in values nor android:lStar (API 31).
args=(-S src/main/res)
extra=()
for x in "$T"/aar-res/*; do
  [ -d "$x/res" ] || continue
  find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' {} +
  find "$x/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
  args+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    extra+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
pkgs=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" "${args[@]}" \
  --extra-packages "$pkgs" -J "$T/r" -F "$T/resources.ap_"
# androidx.core reads this index; its attribute was removed above.
sed -i 's/\(public static final int ColorStateListItem_lStar=\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' \
  "$T/r/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java) >/dev/null

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralderel.mototaller
PROPS
