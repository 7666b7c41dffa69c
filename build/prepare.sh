#!/usr/bin/env bash
# Run by Maven in the initialize phase: unpacks the AARs, turns the resources into R classes and
# a resource apk with Debian's aapt, and builds the native libraries into <build dir>/native.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/native"

RES=(-S "$ROOT/src/main/res")
for aar in "$T"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES+=(-S "$dir/res"); fi
done

PACKAGES=professionellcamera.camera.hd.filter.effect
PACKAGES+=:net.ralnelio.promotionsdk:net.ralnelio.kxopencvlib
PACKAGES+=:android.support.v7.appcompat:android.support.compat:android.support.coreui
PACKAGES+=:android.support.coreutils:android.support.fragment:android.support.mediacompat
PACKAGES+=:android.support.graphics.drawable:android.support.graphics.drawable.animated
PACKAGES+=:android.support.v7.recyclerview:com.google.android.gms
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PACKAGES"

# OpenCV: the code loads opencv_java3; Debian ships it as opencv_java460.
ln -sf "$(ls /usr/lib/jni/libopencv_java4*.so | head -n 1)" "$T/native/libopencv_java3.so"

# The project's own native filters (NativeHelper loads kximgproc).
SRC="$ROOT/src/main/cpp/kximgproc.cpp"
if [ -f "$SRC" ] && [ ! "$T/native/libkximgproc.so" -nt "$SRC" ]; then
    JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    g++ -O2 -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" "$SRC" \
        -o "$T/native/libkximgproc.so" $(pkg-config --cflags --libs opencv4)
fi
