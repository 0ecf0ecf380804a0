#!/bin/sh
# Starts the server: the README start, run from the repository root (the folder above this one). The update service
# runs it from bin/ to start the server again once an update pack is applied; it keeps only the standard output, so
# the errors go there too.
exec 2>&1
cd "$(dirname "$0")/.." || exit 1
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt && exec java -cp target/classes:$(cat target/cp.txt) com.adventnet.mfw.Starter
