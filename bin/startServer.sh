#!/usr/bin/env bash
# Starts the server in static mode: every class on the Java class path. Run `mvn package` first.
# Extra arguments are passed to java before the class name (for example -Dweblogic.system.home=DIR).
cd "$(dirname "$0")/.." || exit 1
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
exec "$JAVA" -Xbootclasspath/a:target/acl -Djava.library.path=target/native -classpath "target/classes:target/lib/*" \
  -Dweblogic.system.disableWeblogicClassPath=true "$@" weblogic.Server
