#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aar (their classes onto
# the class path, their res beside ours), builds the asset database, and runs Debian's aapt to make R and the
# resource package that Robolectric loads. Usage: build/resources.sh <target dir>
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

packages=()
res_dirs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || true
    # Old aapt rejects <id name=".."/> in values and knows no android:lStar (API 31).
    if [ -d "$dir/res" ]; then
      grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$dir/res" | while read -r f; do
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' "$f"
      done || true
    fi
    # Test-only AARs (brought by Robolectric) go onto the test class path only.
    case $name in androidx.test.*) into=$target/test-classes ;; *) into=$target/classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$into" 2>/dev/null || [ $? -eq 11 ]
    done
    touch "$dir"
  fi
  case $name in androidx.test.*) continue ;; esac
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  # Each library with resources gets its own R class; androidx.browser keeps the first commit's hand-kept R.
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != androidx.browser ] && packages+=("$pkg")
  fi
done

# The asset database is built from its SQL text.
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
for sql in src/main/db/*.sql; do
  [ -f "$sql" ] || continue
  db=$target/assets/$(basename "$sql" .sql).sqlite
  if [ ! -f "$db" ] || [ "$sql" -nt "$db" ]; then rm -f "$db"; sqlite3 "$db" < "$sql"; fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A "$target/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_assets=$(realpath "$target/assets")
android_custom_package=jp.co.telvonia.yurekuru.android
PROPS

# The stand-in server's certificate, made here so that nothing secret is committed.
[ -f stubs/make-cert.sh ] && bash stubs/make-cert.sh "$target"
exit 0
