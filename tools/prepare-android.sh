#!/usr/bin/env bash
# Prepares what Maven alone cannot: puts the classes of the AndroidX AARs on the class path,
# makes the R classes and the resource APK with aapt, writes Robolectric's test config, and
# builds the native core's stand-in (stubs/native) into the library that NativeBridge loads.
# Called by the pom in generate-sources, from the project root, with the build folder as $1.
set -euo pipefail
target="$1"
aars="$target/aars"
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

resources=() packages=()
unpack() { # unpack AAR into output folder; collect its res dir and package
    local aar="$1" output="$2" name dir
    name="$(basename "$aar" .aar)"
    dir="$work/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$output"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$output"; done
    local package
    package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    case "$package" in ''|*.anchor) return ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt wants <item type="id"> and knows no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$package")
}
for aar in "$aars"/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/zalbetix-resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$(realpath "$target/zalbetix-resources.apk")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=ru.zalbetix.mobile
CONFIG

java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -O2 -std=gnu11 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/native/zalbetix_core.c -o "$target/native/libzalbetix.so" -lpthread
