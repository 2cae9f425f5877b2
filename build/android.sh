#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths, links the
# resources with Debian's aapt into R and the package Robolectric loads, and makes the stand-in's
# certificate and hosts file for the tests.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"

unpack() { # aar, class directory
  local name dir
  name=$(basename "$1" .aar)
  dir="$target/aar-res/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]; fi # 11: only META-INF
  done
}

res_args=() packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar-res/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/all/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/app.ap_"

# The web service stand-in's certificate, trusted by the test JVM, and the names it answers for.
rm -f "$target/standin.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:telematics.service.example,dns:telematics02.service.example,dns:api.openweathermap.org,dns:localhost \
  -keystore "$target/standin.p12" -storetype PKCS12 -storepass standin -keypass standin 2>/dev/null
cat > "$target/hosts" <<HOSTS
127.0.0.1 localhost
127.0.0.1 telematics.service.example
127.0.0.2 telematics02.service.example
127.0.0.1 api.openweathermap.org
HOSTS
