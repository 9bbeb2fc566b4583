#!/bin/bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes into
# target/classes (Maven leaves AARs off the class path) and links all resources and assets with
# Debian's aapt: R.java for the app and for every library package, and target/res/resources.ap_.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/res
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
done
for f in $T/test-aars/*.aar; do mkdir -p $T/test-aar; unzip -qo $f classes.jar -d $T/test-aar; done
PKGS=$(for d in $T/aar/*; do if [ -s $d/R.txt ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; fi; done | sort -u | paste -sd:)
RES=$(ls -d $T/aar/*/res | sed 's/^/-S /')
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) --extra-packages $PKGS -I /usr/share/android-framework-res/framework-res.apk -F $T/res/resources.ap_
