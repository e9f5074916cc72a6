# sh aar.sh AAR... (run by maven-antrun-plugin with every AAR that the tracker app resolves): puts each AAR's classes
# into target/classes, then one aapt run over src/main/res plus every library res/ makes
# R.java for the app and each library package that has an R (compiled into target/classes)
# and the resource APK target/resources.ap_ that Robolectric loads.
set -e
cd target
mkdir -p aar gen
S= P=
for a; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages ${P#:}
javac --release 17 -nowarn -d classes $(find gen -name R.java)
