# Unpacks the aar dependencies (classes into target/classes), packs the resources and assets with
# Debian's aapt into target/res.apk for Robolectric, and compiles the R classes.
set -e
cd target
rm -rf aar-x r && mkdir -p r classes aar-x
S= P=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id \([^>]*\)\/>/<item type="id" \1\/>/g' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk $S --extra-packages "${P#:}" -J r -F res.apk
javac -nowarn -d classes $(find r -name R.java)
