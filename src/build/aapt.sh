#!/usr/bin/env bash
# Puts the AARs' classes on the main class path and makes R with Debian's aapt from the app's
# resources and those of the androidx AARs (not the old support and arch ones: their resources
# clash with androidx's). Writes target/generated-sources/r and target/app.ap_, which Robolectric reads.
set -euo pipefail
target=$1; framework=$2
aars="$target/aar/main"
bash src/build/aar-classes.sh "$aars" "$target/classes"
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r"
args=(-S src/main/res)
pkgs=()
for dir in "$aars"/x/*/; do
  name=$(basename "$dir")
  aar=$(find "$aars" -name "$name.aar" | head -1)
  case "$aar" in */com/android/support/*|*/android/arch/*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$target/aar-res/$name"
  # aapt v1 knows no aapt2-only <id name="x"/> in values files
  find "$target/aar-res/$name" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$target/aar-res/$name")
  pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
