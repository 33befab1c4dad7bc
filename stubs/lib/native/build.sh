#!/usr/bin/env bash
# Builds the libCameraFilter stand-in (CameraFilter.c) for the host JVM; build/android.sh runs it.
# usage: stubs/lib/native/build.sh <output dir>   -> <output dir>/libCameraFilter.so
# Put <output dir> on java.library.path (e.g. -Djava.library.path=<output dir>) for the app's JVM.
set -euo pipefail
out=${1:?output dir}
here=$(cd "$(dirname "$0")" && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall \
  -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/libCameraFilter.so" "$here/CameraFilter.c" -lpthread
