#!/usr/bin/env bash
# Packages the app's resources with the AARs' for Robolectric, as Gradle's Android plugin would:
# unpacks each AAR (classes into target/classes), compiles every res/ folder with aapt2, links them
# against Debian's framework-res.apk and generates R for the app and each library package.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/generated-sources/r $T/classes $T/tmp
libs=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]   # 11: nothing but META-INF
        fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
        libs+=(-R $T/flat/$name.zip)
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
    --java $T/generated-sources/r --auto-add-overlay --extra-packages "$extra" \
    "${libs[@]}" $T/flat/app.zip
