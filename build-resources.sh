#!/usr/bin/env bash
# Run by the build (antrun, generate-sources) from the project folder. Unpacks the AARs that
# maven-dependency-plugin copied into target/aar, puts Debian's busybox in place of the device
# builds of the assets, and has aapt make R and target/resources.ap_, which Robolectric reads.
set -euo pipefail
framework_res=$1
for kind in main test; do
  out=target/classes; [ "$kind" = test ] && out=target/test-classes
  mkdir -p "$out"
  for a in target/aar/$kind/*.aar; do
    d=target/aar/$kind/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  done
done
for arch in arm mips intel; do
  mkdir -p target/assets/$arch/static/bin
  cp /bin/busybox target/assets/$arch/static/bin/busybox
done
res=(); pkgs=()
for d in target/aar/main/*/; do
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A target/assets \
  -J target/generated-sources/r -F target/resources.ap_
