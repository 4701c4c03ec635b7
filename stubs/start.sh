#!/bin/bash
# Builds the plug-in, puts its jar into run/plugins and starts the stand-in proxy there.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath
mkdir -p run/plugins
cp target/DayTimeIconBungeecord-1.0.jar run/plugins/
exec java -cp "$(cat target/classpath)" stubs/standin/StandInProxy.java run/plugins
