#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied into target/aars/{main,test}
# usable by a plain Maven + Robolectric build (no Android SDK, no Gradle):
#   1. classes.jar and libs/*.jar of each AAR are unpacked into target/classes
#      (main AARs) or target/test-classes (test-only AARs), so kotlinc, javac and
#      Surefire find them on their ordinary class paths;
#   2. src/main/res and the res/ of every AAR are compiled by aapt (Debian's aapt 1,
#      against Debian's android-framework-res.apk, API 29) into
#      target/android/resources.ap_, which Robolectric loads (test_config.properties),
#      and R.java for every AAR package (target/android/gen); the app's own R.java is
#      src/main/java's, whose ids res/values/public.xml pins;
#   3. target/android/AndroidManifest.xml: src/main/AndroidManifest.xml with package
#      and <uses-sdk> added when missing (Gradle would inject them).
# usage: android-res.sh <basedir> <build dir> <app package> <minSdk> <targetSdk>
# env:   AAPT (default aapt), ANDROID_FRAMEWORK_RES (default Debian's framework-res.apk),
#        RES_MAX_API (default 29): resource folders qualified -v30 and up are left out,
#        since aapt cannot resolve android: attributes newer than its framework-res.apk.
set -euo pipefail

basedir=$1 build=$2 app_pkg=$3 min_sdk=$4 target_sdk=$5
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
max_api=${RES_MAX_API:-29}
out=$build/android
log() { echo "android-res.sh: $*"; }

command -v "$aapt" >/dev/null || { log "'$aapt' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { log "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$out"
mkdir -p "$out/aar" "$out/res" "$out/gen" "$out/compat-res/values" "$build/classes" "$build/test-classes"

# the app's own resources come first: aapt gives the first -S precedence
res_dirs=()
if [ -d "$basedir/src/main/res" ]; then
  cp -r "$basedir/src/main/res" "$out/res/0-app"
  res_dirs+=("$out/res/0-app")
fi

# manifest: package and <uses-sdk> as Gradle's manifest merger would add them
manifest=$out/AndroidManifest.xml
cp "$basedir/src/main/AndroidManifest.xml" "$manifest"
uncommented=$(perl -0pe 's/<!--.*?-->//gs' "$manifest")
grep -q 'package="' <<<"$uncommented" || sed -i "0,/<manifest /s//<manifest package=\"$app_pkg\" /" "$manifest"
grep -q '<uses-sdk' <<<"$uncommented" || sed -i \
  "0,/<application/s//<uses-sdk android:minSdkVersion=\"$min_sdk\" android:targetSdkVersion=\"$target_sdk\" \/>\n    <application/" "$manifest"
# foregroundServiceType flags newer than API 29 (microphone, API 30) are unknown to aapt 1
sed -i -E 's/(foregroundServiceType="[^"]*)microphone\|?/\1/' "$manifest"

# 1. unpack AARs; their classes go to the scope's output directory
packages=()
for scope in main test; do
  case $scope in main) classes=$build/classes ;; test) classes=$build/test-classes ;; esac
  modules=()
  for aar in "$build/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$classes"
      while read -r m; do modules+=("$m"); done < <(unzip -Z1 "$jar" | grep -E '^META-INF/.*\.kotlin_module$' || true)
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$out/res/$name"
      res_dirs+=("$out/res/$name")
    fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  # two AARs with one Kotlin module name would overwrite each other's
  # META-INF/*.kotlin_module and hide their top-level functions from kotlinc
  dups=$(printf '%s\n' "${modules[@]:-}" | sort | uniq -d)
  [ -z "$dups" ] || { log "duplicate Kotlin module files in $scope AARs: $dups" >&2; exit 1; }
done

# 2. make the resources digestible for aapt 1 with an API-29 framework
#    a) leave out folders for API levels above the framework's
for d in "$out"/res/*/*-v*; do
  [ -d "$d" ] && [[ $(basename "$d") =~ -v([0-9]+)$ ]] || continue
  if [ "${BASH_REMATCH[1]}" -gt "$max_api" ]; then
    log "leaving out ${d#$out/res/} (API ${BASH_REMATCH[1]} > $max_api)"
    rm -rf "$d"
  fi
done
#    b) aapt2-only syntax: <id name="x"/> is <item type="id" name="x"/> for aapt 1
find "$out/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
#    c) android: attributes that framework-res.apk (API 29) lacks
"$aapt" dump resources "$framework" 2>/dev/null \
  | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$out/framework-attrs.txt"
grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$out/res" "$manifest" \
  | sed -E 's/name="android:([^"]*)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u > "$out/used-attrs.txt"
missing=$(comm -23 "$out/used-attrs.txt" "$out/framework-attrs.txt")
compat=$out/compat-res/values/compat-attrs.xml
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' > "$compat"
for a in $missing; do
  log "android:$a is newer than framework-res.apk: dropped from manifest, styles and XML; styleables get app attribute android_$a"
  # keeps R.styleable.<Styleable>_android_<a>, which library code may read
  echo "  <attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>" >> "$compat"
  grep -rlE "android:$a\b" "$out/res" "$manifest" | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\"/>#g" \
    -e "\#<item name=\"android:$a\">.*</item>#d" \
    -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
done
echo '</resources>' >> "$compat"
res_dirs+=("$out/compat-res")

# 3. compile resources; R.java for the app and every AAR package, with the same ids
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
args=(package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework"
      -J "$out/gen" -F "$out/resources.ap_" --extra-packages "$extra")
for d in "${res_dirs[@]}"; do args+=(-S "$d"); done
[ -d "$basedir/src/main/assets" ] && args+=(-A "$basedir/src/main/assets")
"$aapt" "${args[@]}"
# the app's own R.java is in src/main/java (its ids pinned by res/values/public.xml)
rm -f "$out/gen/${app_pkg//.//}/R.java"
log "$(ls "$build"/aars/*/*.aar | wc -l) AARs, $(find "$out/gen" -name R.java | wc -l) R classes, $out/resources.ap_"
