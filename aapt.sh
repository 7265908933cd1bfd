#!/bin/sh
# Makes R and target/resources.ap_ from the app's resources and those of the AAR libraries among
# the arguments (the rest are skipped); the AARs' classes go into target/classes.
set -e
gen=$1
shift
rm -rf target/aar
i=0
res=
packages=
for aar in "$@"; do
  case $aar in *.aar) ;; *) continue ;; esac
  i=$((i + 1))
  dir=target/aar/$i
  mkdir -p $dir
  unzip -qo "$aar" -d $dir
  if [ -f $dir/classes.jar ]; then unzip -qo $dir/classes.jar -d target/classes; fi
  if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
  if [ -s $dir/R.txt ]; then packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"; fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
