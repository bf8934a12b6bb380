#!/bin/bash
# Run by maven-antrun in generate-sources, after dependency:copy-dependencies put the AARs in target/aars (compile+runtime)
# and target/aars-test (all scopes). 1) explode AARs, classes.jar (+libs/*.jar) -> target/classes (test-only AARs ->
# target/test-classes); 2) aapt1 over src/main/res + every AAR res -> R.java (app + --extra-packages) + resources.ap_;
# 3) write com/android/tools/test_config.properties for Robolectric's binary-resources mode.
set -euo pipefail
cd "$(dirname "$0")"; B=$(pwd); T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=cn.chengzhi.chaoxinh
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/merged-assets"

unzip_jars() { local j; for j in "$1/classes.jar" "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done; return 0; }

explode() { # $1/*.aar -> $1/x/<name>/, then rewrite aapt2-only syntax that aapt1 rejects into aapt1 equivalents
  local f; rm -rf "$1/x"; mkdir -p "$1/x"
  for f in "$1"/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d "$1/x/$(basename "$f" .aar)"; done
  #  <id name="x"/> -> <item type="id" name="x"/>                ("Found tag id where item is expected")
  #  <attr format="float" name="android:alpha"/> in a styleable -> no format ("Attribute "android:alpha" has already been defined")
  find "$1/x" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  #  "@id/x" forward references in layouts -> "@+id/x"           ("No resource found that matches the given name")
  find "$1/x" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  if [ "${AAPT1_STRIP_V31:-false}" = true ]; then   # needed for material 1.6.0 only (-Daapt1.stripV31=true)
    #  <dimen name="x">30%</dimen> -> fraction-valued dimen item   ("Fraction types not allowed")
    find "$1/x" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    #  drop res/*-v31.. folders (@android:color/system_* etc. are unknown to API-29 framework-res)
    find "$1/x" -maxdepth 3 -path '*/res/*' -type d -regex '.*-v3[1-9]' -prune -exec rm -rf {} +
  fi
}
for f in "$T"/aars-test/*.aar; do [ -f "$T/aars/$(basename "$f")" ] && rm -f "$f"; done  # keep test-only AARs
explode "$T/aars"; explode "$T/aars-test"

res_args=(-S "$B/src/main/res"); pkgs=()
for d in "$T"/aars/x/*/; do
  d=${d%/}; unzip_jars "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/merged-assets/"; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); else echo "WARN: no package in $d/AndroidManifest.xml" >&2; fi
done
for d in "$T"/aars-test/x/*/; do [ -d "$d" ] && unzip_jars "${d%/}" "$T/test-classes"; done
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/merged-assets/"; fi

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${res_args[@]}" \
  -A "$T/merged-assets" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=$APP_PKG
EOF
echo "build-res.sh: R.java for $APP_PKG + $(echo "$extra" | tr ':' '\n' | wc -l) library packages, $(( ${#res_args[@]} / 2 )) res dirs"
