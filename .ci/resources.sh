#!/bin/sh
# Unpacks the androidx/material AARs and runs Debian's aapt over the app's and the libraries'
# resources: R classes into generated-sources/r, the resource table into resources.ap_.
# Run by Maven (exec-maven-plugin) in target/, with the project's base directory as $1.
set -e
B=$1
for f in aar/*.aar; do d=aar/$(basename $f .aar); rm -rf $d; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d classes; done
sed -i -e 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#' \
  aar/*/res/values*/*.xml
rm -rf aar/*/res/*-v3[0-9]*
mkdir -p ids/values generated-sources/r
(echo '<resources>'; sed -n 's#^int id \([^ ]*\) .*#<item type="id" name="\1"/>#p' aar/*/R.txt | sort -u; echo '</resources>') > ids/values/ids.xml
S=; for r in aar/*/res; do S="$S -S $r"; done
P=$(for r in aar/*/res; do sed -n 's/.*package="\([^"]*\)".*/\1/p' $(dirname $r)/AndroidManifest.xml; done | paste -sd:)
aapt package -f -m --auto-add-overlay -M $B/src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S $B/src/main/res $S -S ids --custom-package com.ma.appspot --extra-packages $P \
  -J generated-sources/r -F resources.ap_
