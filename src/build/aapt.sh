#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their
# classes into target/classes and makes R (app, camera module, every AAR) with aapt.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/classes $T/generated-sources/r
cd $T/aar
RES=""
PKGS="pl.bralelix.onvifcamera"
for f in *.aar; do
    d=${f%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "../$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd ../classes && jar xf "../aar/$j")
        done
        rm -rf ../classes/META-INF
    fi
    [ -d "$d/res" ] && RES="$RES -S $T/aar/$d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
done
cd ../..
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES \
    -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$PKGS"
