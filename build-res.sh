#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the androidx .aar files that the dependency plugin
# copied, puts their classes on the main or test classpath, and compiles the app's and the main
# libraries' resources with Debian's aapt into target/resources.ap_ (which Robolectric loads) and
# the libraries' R classes (target/gen-r). The app's own R stays src/main/java/.../R.java.
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aars $t/gen-r $t/shim
mkdir -p $t/aars $t/gen-r $t/classes $t/test-classes $t/shim/res/values
res=()
pkgs=()
for a in $t/aar/all/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aars/$n
  unzip -q -o "$a" -d "$d"
  out=$t/test-classes
  if [ -f "$t/aar/main/$n.aar" ]; then
    out=$t/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
      # aapt1 does not know aapt2's <id name="x"/> shorthand.
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
    fi
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
done

# androidx.core declares android:lStar (API 31), which Debian's framework-res (API 29) lacks.
cat > $t/shim/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $t/shim/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $t/shim/AndroidManifest.xml -S $t/shim/res -F $t/shim/shim.apk

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $fw -I $t/shim/shim.apk --extra-packages "$extra" -J $t/gen-r -F $t/resources.ap_ 2> $t/aapt.log; then
  cat $t/aapt.log >&2
  exit 1
fi
grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' $t/aapt.log >&2 || true
rm $t/gen-r/com/telbeza/carlock/R.java
