#!/bin/sh
# Run by the pom in target/: unpacks the AARs, puts their classes on the class paths and makes R
# for the app and every AAR, and resources.ap_ for Robolectric, with Debian's aapt.
set -e
base=$1 rdir=$2
res= pkgs=
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then
        # aapt wants ids as items
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res="$res -S $dir/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# Robolectric's own AARs
for aar in test-aars/*.aar; do
    if [ ! -f "aars/${aar#test-aars/}" ]; then
        unzip -qo "$aar" classes.jar -d "${aar%.aar}"
        unzip -qo "${aar%.aar}/classes.jar" -d test-classes
    fi
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" $res \
    --extra-packages "${pkgs#:}" -J "$rdir" -F resources.ap_
