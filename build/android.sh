#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the unpacked AARs' classes on the class path,
# compiles the resources with Debian's aapt into R and a resource apk (read by Robolectric), and
# builds the JNI library nsound_jni against libopus.
# Arguments: the build directory (target) and the JDK home.
set -euo pipefail
target=$1
jdk=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}/
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

rm -rf "$target/classes/META-INF"

extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"

gcc -shared -fPIC -O2 -Wall \
    -I"$jdk/include" -I"$jdk/include/linux" \
    "$root/src/main/c/nsound_jni.c" -lopus \
    -o "$target/native/libnsound_jni.so"
