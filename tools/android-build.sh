#!/usr/bin/env bash
# Android steps that Maven has no plugin for. Argument: the build directory.
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path by unpacking it into classes/;
#  2. links the app's resources with the AARs' into resources.ap_ with aapt, writes an R class for
#     each library package (the app keeps its own R.java) and Robolectric's test_config.properties;
#  3. builds the JNI stand-ins in stubs/native with gcc into native/.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar" "$out/native" "$out/generated-sources/r" "$out/test-config/com/android/tools"

packages=()
overlays=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out/classes" && jar xf "$jar")
    done
    rm -rf "$out/classes/META-INF"
    if [ -d "$dir/res" ]; then
      # aapt here is built for API 29: ids take the old form and newer attributes go.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar">/d' {} +
    fi
  fi
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && overlays+=(-S "$dir/res")
done

rm -rf "$out/r-all"
mkdir -p "$out/r-all"
extra=$(IFS=:; echo "${packages[*]}")
# foregroundServiceType="specialUse" is newer than this aapt; Robolectric reads the manifest as written.
sed 's/ *android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$out/AndroidManifest.xml" \
  -S "$root/src/main/res" "${overlays[@]}" -I "$framework" \
  -F "$out/resources.ap_" -m -J "$out/r-all" --extra-packages "$extra"
rm -rf "$out/r-all/com/misalio" "$out/generated-sources/r"
mv "$out/r-all" "$out/generated-sources/r"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.misalio
PROPS

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$root"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  lib="$out/native/lib$(basename "$c" .c).so"
  if [ ! -f "$lib" ] || [ "$c" -nt "$lib" ] || [ -n "$(find "$root/stubs/native" -name '*.h' -newer "$lib")" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$c" -lpthread -lm
  fi
done
