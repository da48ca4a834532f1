#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR of the build (main and test) to target/aars/.
#   1. puts the classes of every AAR (classes.jar + libs/*.jar) into target/classes, which is on
#      both kotlinc's and surefire's class path;
#   2. runs aapt (Debian package aapt) over src/main/res (+ src/main/assets) + every AAR's res/ to build the resource
#      apk Robolectric loads (target/resources.ap_) and the R classes of the libraries'
#      packages (target/generated-sources/r), keeping hand-written R.java files of src/main/java.
# usage: tools/android-res.sh <basedir> <framework-res.apk>
set -euo pipefail
BASE=$(cd "$1" && pwd)
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target
AARS=$T/aars
X=$T/aar-unpacked
CLASSES=$T/classes
GEN=$T/generated-sources/r
APK=$T/resources.ap_
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ]; then echo "android-res: installing aapt android-framework-res (tools/install-deps.sh)"; bash "$BASE/tools/install-deps.sh"
  else echo "aapt/framework-res missing: run tools/install-deps.sh as root" >&2; exit 1; fi
fi

# Up to date? (the AAR list and the app's res/manifest are unchanged since the last run)
STAMP=$T/android-res.stamp
STATE=$( (cd "$AARS" && stat -c '%n %s' *.aar; find "$RES" "$ASSETS" "$MANIFEST" -type f -printf '%p %s %T@\n' 2>/dev/null | sort) | md5sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$STATE" ] && [ -f "$APK" ] && [ -d "$GEN" ] && [ -d "$CLASSES/androidx" ] && [ -f "$T/robolectric/AndroidManifest.xml" ]; then
  echo "android-res: up to date"; exit 0
fi

rm -rf "$X" "$GEN" "$APK"
mkdir -p "$X" "$GEN" "$CLASSES"

# 1. classes
declare -A kmod=()
for aar in "$AARS"/*.aar; do
  n=$(basename "$aar" .aar)
  d=$X/$n
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    # Kotlin finds top-level functions via META-INF/*.kotlin_module: merged jars must not clash
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      if [ -n "${kmod[$m]:-}" ]; then echo "android-res: $m in both ${kmod[$m]} and $n (two versions of one library? run mvn clean)" >&2; exit 1; fi
      kmod[$m]=$n
    done
    unzip -qo "$j" -d "$CLASSES"
  done
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"

# 2. resources. aapt 1 (Android 10) needs two fixes to today's AAR resources:
#  - it does not know the <id name="x"/> shorthand: rewrite it as <item type="id" name="x"/>;
#  - its framework (-I, API 29) lacks attributes added later (androidx.core uses android:lStar, API 31):
#    drop them from <declare-styleable>, and later give R the missing index field (aliasing the
#    library's own attr of the same name when it has one, e.g. ColorStateListItem_lStar).
aapt dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$T/framework-attrs.txt"
missing=()
for v in $(find "$X" -path '*/res/values*' -name '*.xml'); do
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
  for a in $(grep -oE '<attr name="android:[A-Za-z0-9_]+"[[:space:]]*/>' "$v" | sed -E 's/.*android:([A-Za-z0-9_]+)".*/\1/' | sort -u); do
    grep -qx "$a" "$T/framework-attrs.txt" && continue
    for s in $(awk -v a="$a" '/<declare-styleable/{match($0,/name="[^"]+"/); st=substr($0,RSTART+6,RLENGTH-7)} $0 ~ "<attr name=\"android:"a"\"" {print st}' "$v"); do
      missing+=("$s:$a")
    done
    sed -i -E "/<attr name=\"android:$a\"[[:space:]]*\/>/d" "$v"
  done
done

# app res first (aapt: first -S wins), then every AAR's res/
sargs=(-S "$RES")
pkgs=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] && sargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then   # the library's code references its own R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# manifest for aapt and Robolectric (which registers the components of the apk's compiled manifest):
# the app's, plus the <activity> elements the AARs declare (ui-test-manifest's ComponentActivity
# for createComposeRule(), androidx.test's bootstrap activities)
mkdir -p "$T/robolectric"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
acts=$(for m in "$X"/*/AndroidManifest.xml; do
  awk '/<activity[[:space:]>]|<activity$/ {on=1; tag=1; buf=""}
       on { buf = buf $0 "\n"
            if (tag && $0 ~ />/) { tag=0; if ($0 ~ /\/>[[:space:]]*$/) { printf "%s", buf; on=0; next } }
            if ($0 ~ /<\/activity>/) { printf "%s", buf; on=0 } }' "$m"
done | sed "s/\${applicationId}/$pkg/g")
awk -v acts="$acts" '/<\/application>/ && !done { print acts; done=1 } { print }' "$MANIFEST" > "$T/robolectric/AndroidManifest.xml"

aargs=()
[ -d "$ASSETS" ] && aargs=(-A "$ASSETS")   # the bundled data files (context.assets)
aapt package -f -m --auto-add-overlay \
  -M "$T/robolectric/AndroidManifest.xml" "${sargs[@]}" "${aargs[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$GEN" -F "$APK"

# index fields of the attributes removed above
for m in "${missing[@]}"; do
  st=${m%%:*}; a=${m#*:}
  for r in $(grep -l "int\[\] $st " -r "$GEN" --include=R.java); do
    idx=$(sed -n -E "s/.*int ${st}_${a}[[:space:]]*=[[:space:]]*([0-9]+);.*/\1/p" "$r" | head -1)
    sed -i -E "s/^(.*int\[\] $st = .*)$/        public static final int ${st}_android_${a} = ${idx:-0};\n\1/" "$r"
  done
  echo "android-res: android:$a is newer than $FRAMEWORK: removed from styleable $st, R.styleable.${st}_android_${a} aliases index ${idx:-0}"
done

# keep the hand-written R classes (fixed ids, pinned by res/values/public.xml)
for r in $(cd "$GEN" && find . -name R.java); do
  if [ -f "$BASE/src/main/java/$r" ]; then rm "$GEN/$r"; fi
done

echo "$STATE" > "$STAMP"
echo "android-res: $(ls "$AARS" | wc -l) AARs, R for ${#pkgs[@]} packages, $APK"
