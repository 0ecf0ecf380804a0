#!/bin/sh
# Stand-in of the application-monitoring plug-in: starts it (AppManagerPlugin) on the class path of the server it was put
# in (the repository root above this folder, built by the README start).
cd "$(dirname "$0")" || exit 1
exec java -cp ../target/classes:$(cat ../target/cp.txt) com.adventnet.appmanager.standin.AppManagerPlugin .
