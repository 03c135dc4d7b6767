#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# written the resolved AARs to target/aars-main.txt (compile+runtime) and target/aars-test.txt (all).
#  - copies src/main/java and stubs/android to target/src, less the paths in build/excluded.txt
#  - unpacks every AAR under target/aar/ and puts its classes.jar (and libs/*.jar) on the class path
#    by extracting it into target/classes (main AARs) or target/test-classes (test-only AARs)
#  - runs Debian's aapt over src/main/res + every AAR's res/ -> the app's R.java, R.txt and
#    target/resources.ap_; then writes each library's R.java from its R.txt with the app's ids
#  - writes com/android/tools/test_config.properties so Robolectric finds the resources
set -euo pipefail

pkg="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android.sh: $tool missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "android.sh: $fw missing (apt-get install android-framework-res)" >&2; exit 1; }

# the sources this build compiles
src="$t/src"
rm -rf "$src"; mkdir -p "$src"
cp -r "$base/src/main/java/." "$src/"
[ -d "$base/stubs/android" ] && cp -r "$base/stubs/android/." "$src/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$base/build/excluded.txt" | while read -r p; do
  rm -rf "${src:?}"/$p   # a path or a glob
done

lines() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }
lines "$t/aars-main.txt" > "$t/aars-main.lst"
{ lines "$t/aars-test.txt" | grep -vxF -f "$t/aars-main.lst" || true; } > "$t/aars-test.lst"

mkdir -p "$t/classes" "$t/test-classes" "$t/aar"

# unpack AAR $1 to target/aar/<name>/ and its classes into dir $2
unpack() {
  local d="$t/aar/$(basename "$1" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  local j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

res=(-S "$base/src/main/res")
libs=()   # unpacked AARs that need an R class (non-empty R.txt)
while read -r aar; do
  unpack "$aar" "$t/classes"
  d="$t/aar/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && libs+=("$d")
done < "$t/aars-main.lst"
while read -r aar; do unpack "$aar" "$t/test-classes"; done < "$t/aars-test.lst"

# assets: the app's, then the AARs'
assets="$t/merged-assets"
rm -rf "$assets"; mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
for a in "$t"/aar/*/assets; do [ -d "$a" ] && cp -rn "$a/." "$assets/"; done

gen="$t/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  "${res[@]}" \
  -A "$assets" \
  -J "$gen" \
  --output-text-symbols "$t" \
  -F "$t/resources.ap_"

# one R class per library: the symbols of the AAR's R.txt with the app's final ids
for d in "${libs[@]}"; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] || continue
  out="$gen/${p//.//}/R.java"
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk 'NR == FNR { v[$2 " " $3] = $0; next } ($2 " " $3) in v { print v[$2 " " $3] }' "$t/R.txt" "$d/R.txt" \
    | sort -s -k2,2 \
    | awk -v pkg="$p" '
        BEGIN { print "package " pkg ";\n\npublic final class R {" }
        $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
        $1 == "int"   { print "    public static final int " $3 " = " $4 ";" }
        $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static final int[] " $3 " = " v ";" }
        END { if (type != "") print "  }"; print "}" }' > "$out"
done

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOT
echo "android.sh: $(find "$src" -name '*.kt' -o -name '*.java' | wc -l) sources, $(wc -l < "$t/aars-main.lst") main AARs, $(wc -l < "$t/aars-test.lst") test-only AARs, $(find "$gen" -name R.java | wc -l) R classes"
