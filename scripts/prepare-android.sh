#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks each resolved AAR (its classes.jar and
# libs/*.jar into target/classes), copies the npm modules' Android sources, runs Debian's aapt for
# the app and every library whose classes read their own R, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -d node_modules/react-native-share-menu ] || npm ci --legacy-peer-deps --no-audit --no-fund
mkdir -p $T/classes/com/android/tools $T/aars $T/generated-sources/r $T/generated-sources/npm $T/npm-res

res=() packages=(com.meedan org.devio.rn.splashscreen)
IFS=: read -ra aars < $T/aars.txt || true
for aar in "${aars[@]}"; do
  dir=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qqo "$aar" -x 'jni/*' 'prefab/*' -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    # old aapt rejects <id name="x"/>
    if [ -d "$dir/res" ]; then grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true; fi
  fi
  case "$(basename "$dir")" in material-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done

# The npm modules' Android sources; ShareMenuPackage comes from stubs/ (it keeps its module).
cp -r node_modules/react-native-splash-screen/android/src/main/java/. $T/generated-sources/npm/
cp -r node_modules/react-native-share-menu/android/src/main/java/. $T/generated-sources/npm/
rm -f $T/generated-sources/npm/com/meedan/ShareMenuPackage.java
# splash's refs.xml aliases launch_screen, which would hide the app's own layout
rm -rf $T/npm-res/splash && cp -r node_modules/react-native-splash-screen/android/src/main/res $T/npm-res/splash
rm -f $T/npm-res/splash/values/refs.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res -S $T/npm-res/splash "${res[@]}" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.welnezo
PROPS
