#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that Maven copied into
# TARGET/aars, puts their classes on the class paths, and runs Debian's aapt to make R
# (the app's and the libraries') and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: aars folder, $2: where their classes go
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      mkdir -p "$2"
      # exit 11: a jar that holds nothing but META-INF
      [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# The offline settings point the app at the local server on port 18080; a build folder of its own
# (-Dbuild.dir=...) gets a port of its own, so that builds side by side don't share one server.
port=18080 assetdir="$base/src/main/assets"
mkdir -p "$target/test-classes"
if [ "$target" != "$base/target" ]; then
  port=$((18100 + $(echo "$target" | cksum | cut -d ' ' -f 1) % 800))
  rm -rf "$target/assets" && cp -r "$assetdir" "$target/assets" && assetdir="$target/assets"
  sed -i "s/localhost:18080/localhost:$port/" "$assetdir/offline/settings.json"
fi
echo "$port" > "$target/test-classes/server.port"

res=(-S "$base/src/main/res")
assets=(-A "$assetdir")
packages=()
for dir in "$target"/aar/*/; do
  case "$dir" in *androidx.test*) continue ;; esac
  [ -z "$(ls -A "$dir/assets" 2>/dev/null)" ] || assets+=(-A "$dir/assets")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # androidx repeats the support libraries' resources: their R comes from the same table
    case "$dir" in *aar/androidx.*) ;; *) res+=(-S "$dir/res") ;; esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zentaro.main
EOF
