#!/bin/sh
# Puts the classes of the AARs that copy-dependencies left in target/aars on the class path and
# makes R for the app and its libraries with Debian's aapt, linked against its framework-res.apk.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=""
packages=""
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    case "$aar" in
        */monitor-*|*/espresso-idling-resource-*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is a source file of the app.
        if [ "$package" != androidx.cardview ]; then packages="$packages:$package"; fi
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "${packages#:}" -F $t/resources.ap_
