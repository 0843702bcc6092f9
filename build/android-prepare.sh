#!/bin/bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path
# (target/classes; test-only AARs into target/test-classes) and makes the R classes of
# src/main/res and of the AARs' res with Debian's aapt, one id set for all packages.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar-x $T/generated-sources/r
RES=(-S src/main/res)
PKGS=com.beltavio.android.backend:com.beltavio.android.uibase
for aar in $T/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$T/aar/$name.aar" ] && dest=$T/classes || dest=$T/test-classes
  x=$T/aar-x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    # API 31 attributes that Debian's framework-res does not know
    rm -rf "$x/res/values-v31"
  fi
  if [ -f "$x/classes.jar" ] && [ ! -f "$dest/.aar-$name" ]; then
    unzip -q -o "$x/classes.jar" -d "$dest" -x 'META-INF/*' && touch "$dest/.aar-$name"
  fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  # androidx.core's res holds the same attributes under other formats: take those alone
  [[ $name == support-compat-* ]] && continue
  if [ "$dest" = "$T/classes" ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    RES+=(-S "$x/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$PKGS"
