#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource package with aapt
# (Maven itself neither opens AARs nor runs aapt). Runs in Maven's generate-sources phase.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/gen
res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/versions/*'
    values="$dir/res/values/values.xml"
    if [ -f "$values" ]; then
      # Debian's aapt (Android 10) reads neither form; see the build notes.
      sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
             -e '/<attr name="android:lStar"\/>/d' "$values"
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Android 10's aapt predates the systemExempted service type; the manifest Robolectric reads keeps it.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/gen/AndroidManifest.xml
aapt package -f -m -J $T/gen -M $T/gen/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$extra" -F $T/nexora.ap_
find $T/gen -name R.java > $T/gen/sources.txt
javac -nowarn -d $T/classes @$T/gen/sources.txt
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/nexora.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=site.talnenor.nexora
PROPS
