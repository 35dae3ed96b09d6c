#!/bin/bash
# Run by the pom at generate-sources: unpacks the libraries copied to target/lib (and test-only
# target/tlib) into target/classes (target/test-classes), then aapt builds target/resources.ap_
# and R.java for the app and every library package (target/generated-sources/r).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/target"
res=() pkgs=()
for dir in lib tlib; do
  out=classes; [ $dir = tlib ] && out=test-classes
  mkdir -p $out aar/$dir
  for f in $dir/*.jar; do unzip -qo $f -d $out; done
  for f in $dir/*.aar; do
    a=aar/$dir/$(basename $f .aar)
    rm -rf $a && unzip -qo $f -d $a
    for j in $a/classes.jar $a/libs/*.jar; do unzip -qo $j -d $out; done
    [ $dir = lib ] || continue
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml))
    v=($a/res/values*/*.xml)
    [ ${#v[@]} = 0 ] || sed -i -e 's/<id name=/<item type="id" name=/g' -e 's|<attr name="android:lStar"/>||g' "${v[@]}"
    [ -d $a/res ] && res+=(-S $a/res)
  done
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
IFS=: && aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "${pkgs[*]}" -F resources.ap_
