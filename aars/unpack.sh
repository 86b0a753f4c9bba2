#!/bin/bash
# Unpacks each AAR that Maven copied into target/aar and joins their classes into one jar,
# which the app module puts on its class path.
set -e
cd "$(dirname "$0")/target"
rm -rf unpacked classes && mkdir -p unpacked classes
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  # Debian's aapt knows <item type="id"> but not the <id> tag that newer AARs use, nor a format
  # given again to a framework attribute,
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  # nor an @id/ that a layout names before it declares it.
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d classes
  done
done
# Kotlin finds top-level functions through META-INF/*.kotlin_module; the rest of META-INF goes.
find classes/META-INF -type f ! -name '*.kotlin_module' -delete
rm -f aar-classes.jar
jar cf aar-classes.jar -C classes .
