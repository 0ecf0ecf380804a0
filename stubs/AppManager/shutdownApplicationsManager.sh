#!/bin/sh
# Stand-in of the application-monitoring plug-in: stops it (its process id is in working/am.pid; the server deletes
# working/am.lock as it runs this script).
cd "$(dirname "$0")" || exit 1
[ -f working/am.pid ] && kill "$(cat working/am.pid)" && rm -f working/am.pid
