#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied: their jars go into the class output, and
# for main, Debian's aapt makes R for this app and every library package, and the resource APK.
set -e
cd "$(dirname "$0")/target"
if [ "$1" = test ]; then aars=aar-test; classes=test-classes; else aars=aar; classes=classes; fi
res=() packages=()
for aar in $(find $aars -name '*.aar' | sort); do
    dir=unpacked/${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" $classes && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
[ "$1" = test ] && exit 0
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.apk
