#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/dependency, puts their classes on
# the class path (target/classes) and makes the R classes of the app and of every AAR with aapt.
set -e
cd target/dependency
res=() pkgs=()
for aar in *.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d ../classes
  pkgs+=("$(grep -om1 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] && res+=(-S "target/dependency/$d/res")
done
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/format="[^"]*" name="android:/name="android:/' \
  -e 's/"android:lStar"/"android_lStar" format="float"/' */res/values*/*.xml
cd ../..
rm -rf target/gen && mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J target/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/res.apk
javac -nowarn -d target/classes $(find target/gen -name R.java)
