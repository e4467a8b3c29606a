#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin (copy-dependencies)
# has copied every AAR to target/aar-files/main/ (compile scope) and target/aar-files/test/ (test only).
#  0. Each AAR is unzipped into target/aar/<file name>/ (target/test-aar/ for test AARs).
#  1. AAR classes.jar (+ libs/*.jar) are extracted into target/classes, which Maven already puts on the
#     compile and test class paths. Test-only AARs (androidx.test:monitor, ...) go to target/test-aar-classes,
#     which surefire adds with additionalClasspathElements (kept out of target/test-classes so that
#     surefire's test scan does not load their *Test* classes).
#  2. aapt packages src/main/res plus every AAR's res/ into target/aapt/resources.ap_ and writes R.java
#     for the app package and for each AAR that has resources (--extra-packages) into target/generated-sources/r.
# Usage: aar-aapt.sh <basedir> <build dir> <R package> <min sdk> <target sdk>
set -euo pipefail
base=$1 out=$2 rpkg=$3 minsdk=$4 targetsdk=$5
framework=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$out/test-aar-classes" "$gen" "$out/aapt"

unpack_aars() { # <dir with .aar files> <destination root>
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    local d="$2/$(basename "$f" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  done
}
unpack_aars "$out/aar-files/main" "$out/aar"
unpack_aars "$out/aar-files/test" "$out/test-aar"

extract_jars() { # <unpacked AAR root> <destination>
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
extract_jars "$out/aar" "$out/classes"
extract_jars "$out/test-aar" "$out/test-aar-classes"

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$out"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "${d}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$minsdk" --target-sdk-version "$targetsdk" \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  --custom-package "$rpkg" --extra-packages "$extra" \
  -J "$gen" \
  -F "$out/aapt/resources.ap_"
# src/main/java already holds the Manifest class for the manifest's own permission.
rm -f "$gen/${rpkg//.//}/Manifest.java"
