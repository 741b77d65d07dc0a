#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has
# copied the AARs into target/aars/main (compile+runtime) and target/aars/test (all scopes).
# 1) puts each AAR's classes.jar (+ libs/*.jar) onto the class path by extracting it into
#    target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
# 2) runs aapt v1 over src/main/res + every AAR's res/ -> R.java for the app and every AAR package,
#    and a resource APK for Robolectric
# 3) writes com/android/tools/test_config.properties for Robolectric's binary resources mode
# 4) builds the test APKs (Jolt and JPS updates) and the Nexus stand-in's self-signed key store
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "need aapt, unzip, $FRAMEWORK: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/r" "$OUT/assets"

extract() { # aar-dir dest
  local d=$1 dest=$2
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  return 0
}

res=() pkgs=() rtxts=()
for a in "$OUT"/aars/main/*.aar; do
  d="$OUT/aar/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  extract "$d" "$OUT/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  rtxts+=("$d/R.txt")
  if [ -d "$d/res" ]; then
    # aapt v1 vs. aapt2-era AAR resources: no <id name=".."/> shorthand, and no
    # re-declared format on android: attrs inside declare-styleable
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    # aapt v1 has no forward references to ids: "@id/x" -> "@+id/x" in layouts etc.
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
for a in "$OUT"/aars/test/*.aar; do
  [ -f "$OUT/aars/main/$(basename "$a")" ] && continue  # test-only AARs (androidx.test:monitor, ...)
  d="$OUT/aar-test/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d" classes.jar 'libs/*' 2>/dev/null || true
  extract "$d" "$OUT/test-classes"
done

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res[@]}" \
  -J "$OUT/generated-sources/r" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# An R class per library, holding just the symbols in that AAR's R.txt, with the app's final ids
# (what AGP does; --extra-packages would give every library a 2 MB copy of the full R).
for i in "${!pkgs[@]}"; do
  rtxt=${rtxts[$i]}; [ -s "$rtxt" ] || continue
  dir="$OUT/generated-sources/r/${pkgs[$i]//.//}"; mkdir -p "$dir"
  awk -v pkg="${pkgs[$i]}" '
    NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      v = $4; for (k = 5; k <= NF; k++) v = v " " $k
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$rtxt" "$OUT/R.txt" > "$dir/R.java"
done

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$pkg
PROPS

mkdir -p "$OUT/test-apks"
apk() { # name package versionCode versionName
  local d="$OUT/test-apks/$1"; mkdir -p "$d"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="%s"/>\n' "$2" "$3" "$4" > "$d/AndroidManifest.xml"
  aapt package -f -M "$d/AndroidManifest.xml" -I "$FRAMEWORK" -F "$OUT/test-apks/$1.apk"
}
apk jolt-1.2.0 com.joltup.universal 120 1.2.0
apk jolt-1.3.0 com.joltup.universal 130 1.3.0
apk jps-4.5.0 com.nortarix.jps 20 4.5.0

if [ ! -f "$OUT/nexus-trust.jks" ]; then
  keytool -genkeypair -alias nexus -keyalg RSA -keysize 2048 -validity 3650 -dname CN=nexus.vendor.example \
    -ext SAN=dns:nexus.vendor.example -keystore "$OUT/nexus.jks" -storepass changeit -keypass changeit
  keytool -exportcert -alias nexus -keystore "$OUT/nexus.jks" -storepass changeit -file "$OUT/nexus.crt"
  keytool -importcert -noprompt -alias nexus -file "$OUT/nexus.crt" -keystore "$OUT/nexus-trust.jks" -storepass changeit
fi
