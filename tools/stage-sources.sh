#!/usr/bin/env bash
# Copies src/main/java to target/src-main, leaving out the files named in build-excluded.txt (sources that cannot
# compile yet), unless the second argument is "true" (-Dbuild.all=true: compile everything and show every error).
set -euo pipefail
B=$1; ALL=${2:-false}; OUT=$B/target/src-main
rm -rf "$OUT"; mkdir -p "$OUT"; cp -r "$B/src/main/java/." "$OUT/"
if [ "$ALL" != true ] && [ -f "$B/build-excluded.txt" ]; then
  { grep -v "^\s*#" "$B/build-excluded.txt" || true; } | while read -r f; do [ -n "$f" ] && rm -f "$OUT/$f"; done
fi
exit 0
