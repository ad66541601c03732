#!/usr/bin/env bash
# Maven runs this at generate-sources, after copying the AARs into target/aar/{main,test}: it puts
# their classes on the class path, links the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_, compiles the libraries' R classes and tells Robolectric where it all is.
set -eu
t=target
rm -rf $t/aar/unpacked $t/gen
mkdir -p $t/aar/unpacked $t/classes $t/test-classes/com/android/tools $t/gen
res=(-S src/main/res)
packages=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/unpacked/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/test-classes
  if [ -e $t/aar/main/$name.aar ]; then
    out=$t/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
      # framework-res.apk is API 29: it has no android:lStar (API 31), and aapt wants ids as items.
      grep -rlE 'android:lStar|<id ' "$dir/res" | xargs -r sed -i -E \
        -e 's/ android:lStar="[^"]*"//' -e '/<attr name="android:lStar"/d' -e 's/<id /<item type="id" /g'
      res+=(-S "$dir/res")
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $t/gen \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F $t/resources.ap_
# The app's own R.java is in src/main/java, its ids pinned by res/values/public.xml.
rm $t/gen/com/dalrevio/gatavasevpn/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalrevio.gatavasevpn
PROPERTIES
