#!/usr/bin/env bash
# Compile Android resources with Debian's aapt and unpack AAR classes for javac/Robolectric.
# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has put
# every AAR (all scopes) into target/aars.
# Needs: apt-get install aapt android-framework-res
set -euo pipefail
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
base=${1:?basedir}
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes"

res_args=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  # AAR classes go straight into target/classes: on javac's and surefire's class path.
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's short <id name="x"/> form.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$fw" \
  -J "$t/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$t/resources.ap_"
