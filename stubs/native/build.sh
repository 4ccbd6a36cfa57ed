#!/bin/sh
# Builds the stand-in native libraries of com.calmevel.Compress into $1 (see compress.c): libcompress
# and an empty library under each codec library's name, which Compress loads first.
set -e
out="$1"
mkdir -p "$out"
jdk="${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
cc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libcompress.so" "$(dirname "$0")/compress.c"
for lib in x264-148 avutil-54 avcodec-56 avformat-56 avdevice-56 swresample-1 swscale-3 avfilter-5 postproc-53; do
    echo '' | cc -shared -fPIC -x c -o "$out/lib$lib.so" -
done
