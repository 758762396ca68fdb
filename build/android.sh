#!/usr/bin/env bash
# Makes the AARs usable by javac and Robolectric, generates R with aapt and the IM protocol with protoc.
# Usage: android.sh TARGET_DIR FRAMEWORK_RES_APK   (run by Maven in generate-sources)
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
exploded=$target/aars/exploded
rm -rf "$exploded" "$target/generated-sources/r" "$target/generated-sources/protobuf"
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/protobuf"
chmod +x "$target/aars/bin/protoc"
"$target/aars/bin/protoc" --proto_path="$base/src/main/proto" --java_out=lite:"$target/generated-sources/protobuf" "$base"/src/main/proto/*.proto

res_args=(); packages=()
unpack() { # AAR, class folder
  local dir=$exploded/${1#"$target/aars/"}
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  # the support library and android.arch are here for Glide 3's classes only: their resources clash with androidx
  case $1 in */com/android/support/*|*/android/arch/*) return 0 ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
}
main_aars=$(find "$target/aars/main" -name '*.aar' | sort)
for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $(find "$target/aars/test" -name '*.aar' | sort); do
  rel=${aar#"$target/aars/test/"}
  [ -f "$target/aars/main/$rel" ] || unpack "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
