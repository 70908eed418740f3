#!/usr/bin/env bash
# Unpacks every .aar under $1 into $1/x/<name>/ and puts its classes.jar and libs/*.jar into the class folder $2.
# Maven puts no AAR on a class path; this does it by hand.
set -euo pipefail
aars=$1; classes=$2
mkdir -p "$classes"
find "$aars" -name '*.aar' | sort | while read -r aar; do
  dir="$aars/x/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
  rm -rf "$classes/META-INF/MANIFEST.MF"
done
