#!/bin/sh
# Starts the stand-in S3 server for CalviTia's clouds: s3proxy (org.gaul:s3proxy, filesystem store) on
# 127.0.0.1:S3PROXY_PORT behind S3Front.java on 127.0.0.1:PORT (the address the program is pointed at).
# Usage: stubs/s3proxy/start.sh PORT [STORE_DIR [S3PROXY_PORT]]   (foreground; STORE_DIR defaults to a temp
# folder, S3PROXY_PORT to PORT+1)
set -e
cd "$(dirname "$0")"
PORT=${1:?usage: start.sh PORT [STORE_DIR [S3PROXY_PORT]]}
STORE=${2:-$(mktemp -d)}
INNER=${3:-$((PORT + 1))}
mkdir -p "$STORE" target
[ -s target/classpath ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.11.0:build-classpath -Dmdep.outputFile=target/classpath >&2
java -Ds3proxy.endpoint=http://127.0.0.1:$INNER -Djclouds.filesystem.basedir="$STORE" -Dlogback.configurationFile=logback.xml \
    -cp "$(cat target/classpath)" org.gaul.s3proxy.Main --properties s3proxy.properties &
S3PROXY=$!
java S3Front.java "$PORT" "$INNER" "$(sed -n 's/^s3proxy.identity=//p' s3proxy.properties)" \
    "$(sed -n 's/^s3proxy.credential=//p' s3proxy.properties)" &
FRONT=$!
trap 'kill $S3PROXY $FRONT 2>/dev/null' EXIT
trap 'exit 143' INT TERM
wait $FRONT
