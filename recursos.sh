#!/usr/bin/env bash
# Builds what Android's tools would: opens the AARs that Maven copied to target/aar, puts their classes
# beside the app's, and has Debian's aapt make the resource package and the R classes of Capacitor and
# its libraries (the app's own R and androidx.viewpager's are committed). Robolectric reads them through
# com/android/tools/test_config.properties.
# Arguments: Capacitor's src/main folder, the build folder (target).
set -euo pipefail
capacitor=$1 destino=$2
cd "$(dirname "$0")"
r=$destino/generated-sources/r
rm -rf "$r" && mkdir -p "$r" "$destino/classes" "$destino/test-classes/com/android/tools"

recursos=(-S src/main/res -S "$capacitor/res")
paquetes=com.getcapacitor.android
for aar in "$destino"/aar/*.aar; do
	d=${aar%.aar}
	rm -rf "$d" && unzip -qo "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$destino/classes"
	[ -d "$d/res" ] || continue
	# aapt takes neither <id name=".."/> in values nor Android 12's android:lStar
	find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
		-e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
		-e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
	recursos+=(-S "$d/res")
	paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${recursos[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$paquetes" \
	-J "$r" -F "$destino/rapidito.ap_"
rm -f "$r/com/velrodor/rapidito/R.java" "$r/androidx/viewpager/R.java"

cat > "$destino/test-classes/com/android/tools/test_config.properties" <<FIN
android_resource_apk=$destino/rapidito.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_custom_package=com.velrodor.rapidito
FIN
