#!/bin/sh
# Run by the pom at generate-sources. Maven neither unpacks AARs nor compiles Android resources:
# this puts each AAR's classes.jar where the compilers and surefire see them (test-only AARs into
# test-classes), links the app's res with the AARs' res through Debian's aapt, writes the
# libraries' R classes, and tells Robolectric where the compiled resources are.
set -e
T=target
R=$T/generated-sources/r
rm -rf $T/aar $R
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $R
res=""
pkgs=""
for aar in $(tr ':' ' ' < $T/aars-test.txt); do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    case ":$(cat $T/aars-main.txt):" in
        *":$aar:"*) out=$T/classes ;;
        *) out=$T/test-classes; rm -rf "$d/res" ;;
    esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
    if [ -d "$d/res" ]; then
        # aapt1 does not know <id name="x"/>.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${pkgs#:}" -J $R -F $T/resources.ap_
# These two R classes are checked in under src/main/java, with their own ids.
rm -f $R/com/example/ARMIBOT/R.java $R/androidx/fragment/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.ARMIBOT
EOF
