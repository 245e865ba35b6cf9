#!/usr/bin/env bash
# Android resources and AAR classes for a plain Maven build (no Gradle, no Android SDK).
# Run by exec-maven-plugin in generate-sources, right after dependency:copy-dependencies
# has copied every AAR (compile and test scope, transitive) to $TARGET/aar-files/.
#  1. unpacks the AARs into $TARGET/aar/ and copies their classes.jar (and libs/*.jar)
#     into $TARGET/classes, so javac, surefire and Robolectric see the library classes;
#  2. rewrites the few AAPT2-only constructs in AAR res/ that Debian's aapt (AAPT1) rejects;
#  3. compiles src/main/res + every AAR's res/ with aapt against Debian's framework-res.apk
#     into $TARGET/resources.ap_ (read by Robolectric through test_config.properties) and
#     generates R.java for the app package, plus a small R for every library package.
# Needs: aapt and android-framework-res (apt-get install -y aapt android-framework-res), unzip.
set -euo pipefail
exec </dev/null   # stdin belongs to the start command's app, not to this build step
TARGET=$1          # ${project.build.directory}
MAIN=$2            # ${project.basedir}/src/main  (AndroidManifest.xml, res/, assets/)
FRAMEWORK=$3       # /usr/share/android-framework-res/framework-res.apk

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-res.sh: $tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

AAR_FILES=$TARGET/aar-files   # filled by dependency:copy-dependencies (emptied in initialize)
AAR_DIR=$TARGET/aar
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_
STAMP=$AAR_DIR/.inputs

# ---- up to date? (same AAR set, nothing under src/main/res, manifest, assets or this script newer than the apk)
signature=$( { find "$AAR_FILES" -name '*.aar' -printf '%f %s\n' | sort; echo "$0 $MAIN"; } | md5sum )
if [ -f "$APK" ] && [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$signature" ] && [ -f "$CLASSES/.aar-classes" ] \
   && [ -d "$GEN" ] && [ -z "$(find "$MAIN/AndroidManifest.xml" "$MAIN/res" "$0" $( [ -d "$MAIN/assets" ] && echo "$MAIN/assets") -newer "$APK" | head -1)" ]; then
  echo "android-res.sh: resources.ap_ and R.java up to date"
  exit 0
fi

# ---- 1. unpack AARs, library classes -> target/classes
rm -rf "$AAR_DIR"; mkdir -p "$AAR_DIR" "$CLASSES"
for f in "$AAR_FILES"/*.aar; do
  d="$AAR_DIR/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$CLASSES" -x 'META-INF/*' 2>&1 | { grep -v 'excluded filename not matched' || true; }
  done
done
touch "$CLASSES/.aar-classes"

# ---- 2. make AAR res/ digestible for AAPT1 and for an API 29 framework-res.apk
# resource directories for API > 29 (values-v31, ...) use framework resources that Debian's
# framework-res.apk (Android 10, API 29) lacks: drop them (the lower-API variants remain)
find "$AAR_DIR" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' -regextype posix-extended \
  -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
# AAPT2-only syntax in values that AAPT1 rejects:
#  <id name="x"/>                        -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format="f" name="android:x"/>   -> <attr name="android:x"/>     ("Attribute android:x has already been defined")
#  <dimen name="x">30%</dimen>           -> <item name="x" type="dimen" format="fraction">30%</item> ("Fraction types not allowed")
find "$AAR_DIR" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
# in layouts/xml: "@id/x" used before the "@+id/x" that creates it -> "@+id/x" ("No resource found")
find "$AAR_DIR" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#"@id/#"@+id/#g'

# ---- 3. aapt: app res first (it wins), then every AAR's res as an overlay
res_args=(-S "$MAIN/res")
packages=(com.connectsdk)   # + R of the first commit's Google TV client (R.raw.a, the keystore)
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  # every library whose code may read an R class of its own package
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
assets_args=()
[ -d "$MAIN/assets" ] && assets_args=(-A "$MAIN/assets")
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)

rm -rf "$GEN" "$APK"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" \
  "${res_args[@]}" "${assets_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  -F "$APK"

# Library R classes. AAR classes read their own package's R fields with getstatic (the
# fields were not constants when the library was built), and the JVM resolves a static
# field through the superclass chain, so each library R.<type> only has to extend the
# app's R.<type>: javac compiles one 45k-line R.java instead of ~30 copies of it
# (aapt --extra-packages pkg1:pkg2:... works too but adds ~10 s to every compile).
app_r="$GEN/${app_pkg//.//}/R.java"
sed -i -E 's/public static final class ([A-Za-z_]+) \{/public static class \1 {/' "$app_r"
types=$(sed -n -E 's/^ *public static class ([A-Za-z_]+) \{.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$app_pkg" ] && continue
  out="$GEN/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "/** Generated by android-res.sh: every field resolves to $app_pkg.R. */"
    echo "public final class R {"
    echo "  private R() {}"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"
  } > "$out"
done
echo "$signature" > "$STAMP"
echo "android-res.sh: aapt linked $(( ${#res_args[@]} / 2 )) res dirs -> $APK; R for $app_pkg + $(printf '%s\n' "${packages[@]}" | sort -u | wc -l) library packages"
