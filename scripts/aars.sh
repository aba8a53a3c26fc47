#!/usr/bin/env bash
# Puts the classes of the AARs in target/aars on both class paths (target/classes) and makes the
# R classes of those that carry resources with Debian's aapt, into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar-res generated-sources/r && mkdir -p aar-res generated-sources/r classes
res=() pkgs=()
for aar in aars/*.aar; do
  dir=aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
    # aapt 10 takes an id only as <item type="id" .../>
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# the manifest's own package is a throwaway: epii.uts.modules.x.camera.R stays the project's
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="aar.resources"/>' > aar-res/AndroidManifest.xml
aapt package -m --non-constant-id --auto-add-overlay -J generated-sources/r -M aar-res/AndroidManifest.xml \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk
rm -rf generated-sources/r/aar
