#!/bin/sh
# Run by Maven in generate-sources, after dependency:copy-dependencies has copied the
# main-scope AARs to target/aar and the test-scope AARs to target/aar-test.
# 1. each AAR's classes.jar (+ libs/*.jar) -> target/classes resp. target/test-classes
# 2. aapt v1: R.java for com.ralvivan.test and every AAR package with res/, plus target/resources.ap_
set -e
T=${1:-target}
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; out=$T/classes
  case $a in "$T"/aar-test/*) out=$T/test-classes ;; esac
  rm -rf "$d"; unzip -qo "$a" -d "$d"; mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
done

S="" P=""
for d in "$T"/aar/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt2-only <id name="x"/> (lifecycle, savedstate) -> aapt1 syntax
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  S="$S -S ${d}res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  --extra-packages "${P#:}" --custom-package com.ralvivan.test \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
