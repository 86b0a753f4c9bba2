#!/bin/bash
# Makes the R classes and the resource APK from src/main/res and the AARs' res/, and writes the
# test_config.properties through which Robolectric finds the manifest, resources and assets.
set -e
cd "$(dirname "$0")"
main=$(cd ../src/main && pwd)
unpacked=$(cd ../aars/target/unpacked && pwd)
out=$(pwd)/target
# The app's own R packages besides the manifest's, which the code imports.
packages=app:app.webinit:webinit:library:res:debugpanel:app.debugkit:com.ixmeto.offlinemodule:com.ixmeto.debug
args=(-S "$main/res")
for dir in "$unpacked"/*; do
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
done
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
mkdir -p "$main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" "${args[@]}"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.xsyxsc.hotStore.android
PROPS
