#!/bin/sh
# Starts the stand-in S3 server (org.gaul:s3proxy) on 127.0.0.1:PORT with a filesystem store.
# Usage: stubs/s3proxy/start.sh PORT [STORE_DIR]   (runs in the foreground; STORE_DIR defaults to a temp folder)
set -e
cd "$(dirname "$0")"
PORT=${1:?usage: start.sh PORT [STORE_DIR]}
STORE=${2:-$(mktemp -d)}
mkdir -p "$STORE"
[ -s target/classpath ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath >&2
exec java -Ds3proxy.endpoint=http://127.0.0.1:$PORT -Djclouds.filesystem.basedir="$STORE" \
    -cp "$(cat target/classpath)" org.gaul.s3proxy.Main --properties s3proxy.properties
