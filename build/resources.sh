#!/usr/bin/env bash
# Joins the AARs that Maven copied to target/aars to the build, the way Android's build would:
# their classes go to target/classes, their res dirs and Capacitor's go with src/main/res through
# Debian's aapt into target/resources.ap_ (what Robolectric loads), and aapt writes R for each
# library package that has resources. Usage: resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=$1
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/assets"

# These packages' R classes are in src/main/java already; so is com.fentenia.play's, which
# --custom-package below keeps aapt from writing.
keep_r=" androidx.coordinatorlayout androidx.recyclerview "
res_args=(-S src/main/res -S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        # Debian's aapt does not read the <id name="..."/> shorthand.
        find "$dir/res" -name '*.xml' -path '*/values*' \
            -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item name="\1" type="id"/>#g' {} + 2>/dev/null || true
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
        done
        touch "$dir"
    fi
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
        res_args+=(-S "$dir/res")
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        case "$keep_r" in *" $package "*) ;; *) packages+=("$package") ;; esac
    fi
done

cp -r "$capacitor/assets/." "$out/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$out/assets/"

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$out/assets" \
    -I "$out/android-all-link.jar" \
    -J "$out/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra" \
    -F "$out/resources.ap_"
