#!/bin/sh
# Stand-in of the application-monitoring plug-in: stops it (its process id is in working/am.lock).
cd "$(dirname "$0")" || exit 1
[ -f working/am.lock ] && kill "$(cat working/am.lock)"
