#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): expands the aar libraries into target/classes,
# merges src/main/res with their res through Debian's aapt into R.java files and a resource apk,
# and tells Robolectric where the manifest and resources are.
set -eu
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar
gen=$target/generated-sources/aapt
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt (Android 10) reads neither the <id name=".."/> shorthand nor android:lStar.
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/<attr name="android:lStar"/d'
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
manifest=$base/src/main/AndroidManifest.xml
target_sdk=$(sed -n 's/.*android:targetSdkVersion="\([0-9]*\)".*/\1/p' "$manifest" | head -1)
# Android 10's aapt knows no foregroundServiceType "camera" (API 30); Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' "$manifest" > "$target/AndroidManifest.xml"
apk=$target/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --min-sdk-version 26 --target-sdk-version "${target_sdk:-34}" -F "$apk"
# androidx.core's bytecode reads ColorStateListItem_android_lStar; it stands at ColorStateListItem_lStar's index.
grep -rl 'ColorStateListItem_lStar' "$gen" | xargs -r sed -i -E \
  's#(public static( final)? int ColorStateListItem_lStar *= *([0-9]+);)#\1 public static\2 int ColorStateListItem_android_lStar = \3;#'
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=com.ellemex.noonsai
EOF
