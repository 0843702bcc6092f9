#!/bin/bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path
# (target/classes; test-only AARs into target/test-classes) and makes the R classes of
# src/main/res and of the AARs' res with Debian's aapt, one id set for all packages.
# Its assets are src/main/assets and, in db/, the content databases that H2's RunScript (the jar is
# the first argument) makes from the schema scripts and each src/main/db/<name>.sql.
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
rm -rf $T/assets && mkdir -p $T/assets/db && cp -r src/main/assets/. $T/assets/
DDL=src/main/resources/at/ixdavan/bauinf/db
for sql in src/main/db/*.sql; do
  printf "RUNSCRIPT FROM '%s' CHARSET 'UTF-8';\n" $DDL/ddl_create_database.sql \
    $DDL/ddl_add_manually_created_constraints.sql $DDL/ddl_fill_database.sql "$sql" > $T/make-db.sql
  java -cp "$1" org.h2.tools.RunScript -url "jdbc:h2:$PWD/$T/assets/db/$(basename "$sql" .sql)" -user cadms \
    -script $T/make-db.sql
done
# the databases stay uncompressed: the backend copies them out through AssetManager.openFd
aapt package -f -m --auto-add-overlay -0 db -M src/main/AndroidManifest.xml "${RES[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$PKGS"
