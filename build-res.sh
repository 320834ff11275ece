#!/bin/bash
# Unpacks the support library AARs into the class folders and links all resources with aapt,
# which writes R.java for the app and for each library package.
set -e
cd target
mkdir -p classes test-classes generated-sources/r
res=() pkgs=()
for aar in aar/main/*.aar aar/test/*.aar; do
  dir=${aar%.aar}; out=classes
  [[ $aar == aar/test/* ]] && out=test-classes
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$out"
  [[ $out == classes && -d $dir/res ]] && res+=(-S "$dir/res")
  [[ $out == classes && -s $dir/R.txt ]] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
