#!/usr/bin/env bash
# Builds the native stand-ins of stubs/native into target/native for this machine (surefire runs
# with -Djava.library.path=target/native). Each System.loadLibrary name gets its file; the
# engine libraries that only sit beside the JNI ones are empty.
set -euo pipefail
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
out=target/native
mkdir -p "$out"
cc() { gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$1.so" "${@:2}"; }
cc convert stubs/native/convert.c
cc jnimediafilter stubs/native/mediafilter.c
cc mediamp4 stubs/native/mediamp4.c
cc rcsav stubs/native/rcsav.c
cc MediaFilter -x c /dev/null
cc Media -x c /dev/null
