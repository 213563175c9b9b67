# Unpacks the support-library AARs onto the class path and makes R and the resource apk with aapt.
set -e
T=target; S=; P=
mkdir -p $T/classes $T/generated-sources/r
for f in $T/aar/*.aar; do
	d=${f%.aar}/; unzip -qo "$f" -d "$d"
	for j in "$d"classes.jar "$d"libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
	if [ -d "$d"res ]; then S="$S -S ${d}res"; fi
	if [ -s "$d"R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n1)"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "${P#:}" -J $T/generated-sources/r -F $T/resources.ap_
