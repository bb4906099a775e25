#!/usr/bin/env bash
# Does what Android's Gradle plugin would: unpacks the AARs' classes, and links all resources into a
# resource apk per edition, with R classes in target/r. The direct one has eu.talreren.STRIPE_TEST true.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() packages=com.getcapacitor.android
for file in aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  if [ -d "$aar/res" ]; then
    aapt2 compile --dir "$aar/res" -o "$aar/res.zip"
    res+=(-R "$aar/res.zip")
  fi
  [ -s "$aar/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
aapt2 compile --dir $cap/res -o capacitor.zip
mkdir -p play direct
cp ../src/main/AndroidManifest.xml play
sed '/STRIPE_TEST/s/"false"/"true"/' ../src/main/AndroidManifest.xml > direct/AndroidManifest.xml
link() {
  aapt2 link -I aar/android-all-14-robolectric-10818077.jar --auto-add-overlay "${res[@]}" -R capacitor.zip \
    -A $cap/assets --custom-package com.getcapacitor.android --extra-packages $packages "$@"
}
link --manifest play/AndroidManifest.xml -o play.apk --java r
link --manifest direct/AndroidManifest.xml -o direct.apk
