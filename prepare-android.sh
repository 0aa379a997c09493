#!/bin/bash
# Called by the Maven build (generate-sources) with the JDK's home as $1. Unpacks the AARs that
# maven-dependency-plugin copied to target/aar: their classes go to target/classes (Robolectric's
# androidx.test:monitor to target/test-classes), their res/ to aapt, which links them with
# src/main/res and src/main/assets into target/app.apk (the resources Robolectric loads) and writes
# the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x $t/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/r $t/native
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [[ $aar == */monitor-* ]] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ -d "$d/res" ] || continue
    # aapt v1 knows no <id name=…/>, no format on a redefined android: attribute, and no @id/ of
    # an id that a later file defines.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets --auto-add-overlay --non-constant-id \
    -F $t/app.apk -m -J $t/r --custom-package "${pkgs[0]}" --extra-packages "$extra"
# The engine stand-in's native libraries (stubs/native): libbisque.so is empty.
gcc -shared -fPIC -x c /dev/null -o $t/native/libbisque.so
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/native/bisque_jni.c -o $t/native/libbisque_jni.so
