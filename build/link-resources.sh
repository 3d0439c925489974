#!/usr/bin/env bash
# Maven's part of an Android build: puts the unpacked AARs' classes on the class path and links
# the app's resources with theirs through Debian's aapt 1, writing R.java for the app and for every
# library package, and the resource file that Robolectric reads.
# Arguments: the build directory (target) and the framework-res.apk to link against.
set -euo pipefail
target=$1
framework=$2
basedir=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" || true
    fi
    if [ -f "$dir/classes.jar" ]; then
        # Robolectric's own AARs belong on the test class path only.
        case "$name" in
            monitor-*|espresso-*) dest=$target/test-aar-classes ;;
            *) dest=$target/classes ;;
        esac
        unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
    case "$name" in monitor-*|espresso-*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="x"/> short form.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$basedir/src/main/AndroidManifest.xml" \
    -S "$basedir/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_custom_package=com.syronor.minder
PROPS
