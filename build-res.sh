# Generates R with Debian's aapt from the app's and the AARs' resources, unpacks the AARs' classes,
# and tells Robolectric where the resource apk, manifest and assets are.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
S=""; P=""
for a in $T/aars/*.aar; do mkdir -p ${a%.aar}; unzip -qo $a -d ${a%.aar}; done
for d in $T/aars/*/; do d=${d%/}
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  [ -d $d/res ] && S="$S -S $d/res"
  pk=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -f $d/R.txt ] && [ -s $d/R.txt ] && P="$P:$pk"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${P#:} \
  -F $T/resources.ap_
mkdir -p $T/test-classes
for a in $T/test-aars/*.aar; do unzip -p $a classes.jar > $T/t.jar; (cd $T/test-classes && unzip -qo ../t.jar -x "META-INF/*"); done
mkdir -p $T/classes/com/android/tools
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n" \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > $T/classes/com/android/tools/test_config.properties
