#!/usr/bin/env bash
# Android build steps Maven has no plugin for; run by maven-antrun-plugin in generate-sources.
#  1. explode the AARs copied by maven-dependency-plugin (target/aar/{main,test}/*.aar) and put
#     their classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes
#  2. Debian's aapt (v1, framework-res = API 29): src/main/res + every AAR's res/ ->
#     target/resources.ap_, plus R.java (non-final ids) for the app package and for every AAR
#     package that has resources, compiled into target/classes
#  3. Robolectric's com/android/tools/test_config.properties (binary resources). Robolectric 4.18.1
#     (DefaultManifestFactory) reads only android_merged_manifest, android_resource_apk and
#     android_custom_package; assets must therefore be inside the resource apk (aapt -A).
# usage: android-prep.sh <basedir> <builddir> <app package>
set -euo pipefail
base=$1 out=$2 pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi; }

# 1. explode AARs (skipped when already done for this .aar)
for scope in main test; do
  cls=$out/classes; [ $scope = test ] && cls=$out/test-classes
  mkdir -p "$cls"
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    [ "$d/.done" -nt "$aar" ] && [ -d "$cls/META-INF" ] && continue
    rm -rf "$d" && unz "$aar" "$d"
    # aapt v1 + API-29 framework: rewrite aapt2-only <id name="x"/> to <item type="id" name="x"/>, and
    # android:lStar (API 31, androidx.core's ColorStateListItem) to a local attr "android_lStar": same
    # R field name R.styleable.ColorStateListItem_android_lStar, so androidx.core still links.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$cls"; done
    touch "$d/.done"
  done
done

# 2. aapt (skipped when resources.ap_ is newer than every input)
apk=$out/resources.ap_ gen=$out/generated-sources/r
if [ -f "$apk" ] && [ -f "$out/classes/${pkg//.//}/R.class" ] && [ -z "$(find "$base/src/main/res" \
     "$base/src/main/AndroidManifest.xml" "$out/aar/main" -newer "$apk" -print -quit)" ]; then
  echo "aapt: resources.ap_ up to date"
else
  res=(-S "$base/src/main/res") pkgs=()
  for d in "$out"/aar/main/*/; do
    d=${d%/}
    [ -s "$d/R.txt" ] || continue                          # AAR without resources: no R class
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
  assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  rm -rf "$gen" && mkdir -p "$gen"
  # framework-res is API 29: foregroundServiceType values of API 30+ (microphone, remoteMessaging)
  # are unknown to aapt, so the manifest it packages has them removed; Robolectric reads the
  # manifest itself (test_config.properties below).
  mkdir -p "$out/aapt" && sed -E 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"
  set -x
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$out/aapt/AndroidManifest.xml" -I "$fw" "${res[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$apk"
  { set +x; } 2>/dev/null
  find "$gen" -name R.java > "$out/r-sources.txt"
  javac -nowarn -encoding UTF-8 --release 17 -d "$out/classes" @"$out/r-sources.txt"
fi

# 3. Robolectric binary-resources config
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=$pkg
PROPS
