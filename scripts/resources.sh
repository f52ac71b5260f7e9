#!/usr/bin/env bash
# Unpacks the AAR libraries on the class path, then runs aapt over the app's and the libraries' res:
# R for the app package and the extra packages, the resource apk, and Robolectric's test_config.properties.
# Zip assets stay stored in the apk (-0 zip): the shell opens its bundled resource zip with openFd.
# Usage: resources.sh BUILD_DIR APP_PACKAGE EXTRA_PACKAGES
set -e
out=$1 app=$2 extra=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
for aar in $(tr ':' '\n' < "$out/classpath.txt" | grep '\.aar$'); do
  name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
  dir="$out/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -qq -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null || [ $? -eq 11 ]; }
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    extra="$extra:$pkg"
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m -0 zip --auto-add-overlay --extra-packages "$extra" -J "$out/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app
PROPS
