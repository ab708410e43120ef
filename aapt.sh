#!/bin/sh
# Puts the AndroidX AARs' classes on the class path (main AARs into target/classes, test AARs into
# target/test-classes), then Debian's aapt makes R.java and the resource package Robolectric loads.
set -e
T=$1
FW=$2
for kind in main test; do
    out="$T/classes"
    [ "$kind" = test ] && out="$T/test-classes"
    mkdir -p "$out"
    for a in "$T"/aar/"$kind"/*.aar; do
        [ -f "$a" ] || continue
        d="$T/aar/x/$kind/$(basename "$a" .aar)"
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"
    done
done
res=""
pkgs=""
for d in "$T"/aar/x/main/*; do
    [ -d "$d/res" ] || continue
    # aapt v1 rejects <id name="..."/> inside values; the same id as an item is accepted.
    for v in "$d"/res/values/*.xml; do
        [ -f "$v" ] && sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' "$v"
    done
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${pkgs#:}"
