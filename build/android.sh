#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, links the app's and the libraries' resources with Debian's
# aapt into the R classes and the resource package, writes Robolectric's test config, and makes the
# certificate of the balance service stand-in (stubs/).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, class folder
  for aar in "$target/$1"/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/$2"; fi
    done
  done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack aars classes
unpack test-aars test-classes

res=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know the <id name="…"/> tag.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's Manifest class (its permission) is committed with the sources.
rm -f "$target/generated-sources/r/com/app/cellc/Manifest.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.app.cellc
PROPS

stub="$target/stub"
if [ ! -f "$stub/truststore.p12" ]; then
  mkdir -p "$stub"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=connect.carrier.example \
    -ext SAN=dns:connect.carrier.example -keystore "$stub/server.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias stub -keystore "$stub/server.p12" -storepass changeit -file "$stub/server.cer"
  keytool -importcert -noprompt -alias stub -file "$stub/server.cer" -keystore "$stub/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
