#!/usr/bin/env bash
# Starts the server in dynamic mode: only the boot classes on the Java class path; the server
# classes come through weblogic.class.path and the server class loader. Run `mvn package` first.
# Extra arguments are passed to java before the class name.
cd "$(dirname "$0")/.." || exit 1
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
WLCP="$PWD/target/classes;"
for jar in "$PWD"/target/lib/*.jar; do WLCP="$WLCP$jar;"; done
exec "$JAVA" -Xbootclasspath/a:target/acl -Djava.library.path=target/native -classpath target/boot \
  "-Dweblogic.class.path=$WLCP" "$@" weblogic.Server
