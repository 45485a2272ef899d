#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) with two ':'-separated lists of AARs:
#   $1 = compile-scope AARs (support library), $2 = test-only AARs (androidx.test:monitor, ...).
# 1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes, for $2 into target/test-classes;
# 2. runs aapt once: R.java for the app and for every library that has resources (same ids in all),
#    and target/resources.ap_ (compiled resources, manifest, assets) that Robolectric loads.
set -euo pipefail
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r"
res=() pkgs=() n=0
unpack() { # $1 = AAR, $2 = where its classes go; sets d
  n=$((n + 1)); d="$T/aar/$n-$(basename "$1" .aar)"  # numbered: two deps are runtime-1.1.1.aar
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
IFS=: read -ra main <<< "${1:-}"
IFS=: read -ra test <<< "${2:-}"
for a in "${main[@]}"; do
  unpack "$a" "$T/classes"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then  # such a library's code reads its own R
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
for a in "${test[@]}"; do unpack "$a" "$T/test-classes"; done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
# the first -S wins: the app's res overrides the libraries'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"
