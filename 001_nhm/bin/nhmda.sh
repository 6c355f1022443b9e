#!/bin/sh
# Runs NHMDA: nhmda.sh start|status|stop. Build first with mvn package; JAVA_OPTS is passed to java.
# Log4jProvider reads ../conf/log4j.properties, so it runs from this folder.
cd "$(dirname "$0")" || exit 1
exec java $JAVA_OPTS -cp "../target/classes:../target/lib/*" com.draririx.ipnet.nhm.core.MainApp "$@"
