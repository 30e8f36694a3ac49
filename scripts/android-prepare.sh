#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR
# into target/aars/main (compile+runtime scope) and target/aars/all (incl. test scope).
# 1. unzips each AAR into target/aars/x/<name>/ and extracts its classes.jar (+ libs/*.jar) into target/classes,
#    which is on every class path (Maven puts no AAR on a class path);
# 2. relocates the two Kotlin compiler plugins for the non-embeddable compiler (Unshade.java);
# 3. runs aapt (v1, Debian package) over the app's res/ plus every main AAR's res/ -> R.java for the app package
#    and every library package (compiled at once into target/classes), and target/resources.ap_, keeping the
#    drawable ids that src/main/java/.../R$drawable.java gives;
# 4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_PACKAGE=$3
AARS_MAIN=$TARGET/aars/main
AARS_ALL=$TARGET/aars/all
GEN=$TARGET/generated-sources/r
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract_jars() { # $1 = unpacked aar dir, $2 = destination classes dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && jar xf "$j")
  done
}

# AARs are built with aapt2; rewrite the aapt2-only idioms that aapt v1 rejects (same meaning):
#  <id name="x"/>                                  -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/>     -> <attr name="android:alpha"/> (format of a framework attr)
#  "@id/x" used before the line that declares "@+id/x" (layouts, xml) -> "@+id/x"
aapt1_compat() {
  [ -d "$1/res" ] || return 0
  find "$1/res" \( -path '*/layout*' -o -path '*/xml*' \) -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
}

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN"
# unzip each AAR once into aars/x/<name>/ and extract its jars onto the class path (once per output dir)
for aar in "$AARS_ALL"/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$TARGET/classes   # test-only AARs too: kotlinc mis-resolves library classes inside its own output dir
  dir=$TARGET/aars/x/$name
  if [ ! -f "$dir/.unzipped" ] || [ "$aar" -nt "$dir/.unzipped" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    aapt1_compat "$dir"
    touch "$dir/.unzipped"
  fi
  marker=$dest/META-INF/aar-extracted/$name
  if [ ! -f "$marker" ] || [ "$aar" -nt "$marker" ]; then
    extract_jars "$dir" "$dest"
    mkdir -p "$(dirname "$marker")"; touch "$marker"
  fi
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF"
# Kotlin 1.7 cannot parse .kotlin_module files written by Kotlin >= 1.9 (e.g. androidx.test:monitor 1.8.0): drop them
# (they only map top-level Kotlin functions of that library; nothing here calls them)
for m in "$TARGET"/classes/META-INF/*.kotlin_module; do
  [ -f "$m" ] || continue
  b=($(od -An -t u1 -N12 "$m"))   # int count, int major, int minor (big endian)
  major=$(( (b[4]<<24)|(b[5]<<16)|(b[6]<<8)|b[7] )); minor=$(( (b[8]<<24)|(b[9]<<16)|(b[10]<<8)|b[11] ))
  if [ "$major" -gt 1 ] || { [ "$major" -eq 1 ] && [ "$minor" -ge 9 ]; }; then rm -f "$m"; fi
done

# kotlin-android-extensions / kotlin-parcelize-compiler jars are for the *embeddable* compiler; kotlin-maven-plugin
# runs the unshaded one -> relocate org.jetbrains.kotlin.com.intellij back to com.intellij
KP=$TARGET/kotlin-plugins
for p in kotlin-android-extensions:android-extensions-unshaded kotlin-parcelize-compiler:parcelize-unshaded; do
  src=$KP/${p%%:*}.jar; dst=$KP/${p##*:}.jar
  if [ ! -f "$dst" ] || [ "$src" -nt "$dst" ]; then
    java -cp "$KP/asm.jar:$KP/asm-commons.jar" "$BASEDIR/scripts/Unshade.java" "$src" "$dst"
  fi
done

# the app's own res/ goes through the same rewrite (a copy; src/ is left alone)
rm -rf "$TARGET/aars/app"; mkdir -p "$TARGET/aars/app"; cp -r "$BASEDIR/src/main/res" "$TARGET/aars/app/res"
aapt1_compat "$TARGET/aars/app"

# resource dirs (app first: it overrides the libraries) and library packages (only AARs with resources need an R)
res_args=(-S "$TARGET/aars/app/res")
extra=()
for aar in "$AARS_MAIN"/*.aar; do
  d=$TARGET/aars/x/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && extra+=("$pkg")
  fi
done
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

mkdir -p "$TARGET/aars/app/res/values"
# keep the drawable ids that R$drawable.java gives: one <public> line for each of its names that a res dir holds
held=$(for ((i = 1; i < ${#res_args[@]}; i += 2)); do
  d=${res_args[$i]}
  find "$d" -path '*/drawable*/*' -type f -printf '%f\n' | sed 's/\..*//'
  grep -rhoE '<drawable name="[^"]*"|<item [^>]*type="drawable"[^>]*name="[^"]*"|<item [^>]*name="[^"]*"[^>]*type="drawable"' "$d"/values* 2>/dev/null \
    | sed -E 's/.*name="([^"]*)".*/\1/'
done | sort -u)
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  sed -n 's/.*public static final int \([a-z0-9_]*\) = \(0x[0-9a-f]*\);.*/\1 \2/p' "$BASEDIR/src/main/java/com/tellavio/fakechat/fakenger/R\$drawable.java" \
    | while read -r name id; do
        if grep -qx "$name" <<<"$held"; then echo "    <public type=\"drawable\" name=\"$name\" id=\"$id\"/>"; fi
      done
  echo '</resources>'; } > "$TARGET/aars/app/res/values/public_drawables.xml"

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra_csv" \
  -F "$TARGET/resources.ap_"

# compile the R classes right away (aapt v1 writes every resource into each of the ~26 R.java, 2 MB each: javac
# takes ~3 s; kotlinc and kapt then read them as classes instead of parsing 50 MB of Java)
find "$GEN" -name R.java > "$TARGET/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 8 -d "$TARGET/classes" @"$TARGET/r-sources.txt"

# Robolectric: where the app's binary resources and manifest are (same keys the Android Gradle plugin writes)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: $(( ${#res_args[@]} / 2 )) res dirs, R for $APP_PACKAGE + ${#extra[@]} library packages"
