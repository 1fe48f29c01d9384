#!/bin/bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources):
# unzips the libraries into target/classes (test-only AARs into target/test-classes), makes aapt v1-readable
# copies of the libraries' res, runs aapt (R.java + resources apk) and writes Robolectric's test_config.properties.
set -euo pipefail
P=br.com.ralratro.mbframeworkestacionamento
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes

# 1. Libraries (copied by maven-dependency-plugin), unpacked once (stamp per file): plain jars straight into the
#    class dir; AARs with the three aapt2-only constructs of their res rewritten, then their classes.jar.
for tipo in main test; do
    if [ $tipo = main ]; then destino=$T/classes; else destino=$T/test-classes; fi
    for jar in $T/aar/$tipo/*.jar; do
        if [ -e "$jar" ] && [ ! -e "$destino/.aar/${jar##*/}" ]; then
            unzip -q -o "$jar" -d "$destino"; rm -rf "$destino/META-INF"
            mkdir -p "$destino/.aar"; touch "$destino/.aar/${jar##*/}"
        fi
    done
    for aar in $T/aar/$tipo/*.aar; do
        [ -e "$aar" ] || continue
        nome=$(basename "$aar" .aar)
        x=$T/aar/x/$tipo/$nome
        if [ ! -e "$x/.feito" ]; then
            rm -rf "$x"; mkdir -p "$x"
            unzip -q -o "$aar" -d "$x"
            if [ -d "$x/res" ]; then
                find "$x/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
                    's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
                find "$x/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
            fi
            touch "$x/.feito"
        fi
        if [ ! -e "$destino/.aar/$nome" ]; then
            for jar in "$x/classes.jar" "$x"/libs/*.jar; do
                [ -e "$jar" ] && unzip -q -o "$jar" -d "$destino"
            done
            rm -rf "$destino/META-INF"
            mkdir -p "$destino/.aar"; touch "$destino/.aar/$nome"
        fi
    done
done

# 2. Manifest copy with ${applicationId} substituted.
sed "s/\${applicationId}/$P/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml

# 3. aapt, every time (resources change). Project res first: with several -S the first wins.
res=(-S src/main/res)
extras=()
for x in $T/aar/x/main/*/; do
    [ -d "$x/res" ] && res+=(-S "$x/res")
    if [ -s "$x/R.txt" ]; then
        extras+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK \
    --extra-packages "$(IFS=:; echo "${extras[*]}")" -J $T/generated-sources/aapt -F $T/resources.ap_

# 4. Robolectric reads this from the test class path.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<FIM
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$P
FIM
