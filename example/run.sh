#!/bin/bash
# Runs the example app (example/src, ExampleRun) under Robolectric against the stand-in collector
# on 127.0.0.1:8931, then prints what the stand-in stored. Run from the project root:
#   bash example/run.sh
set -e
cd "$(dirname "$0")/.."
PORT=8931
STORE=target/example-store
mkdir -p target
rm -rf "$STORE"
node stubs/collector-server.js $PORT "$STORE" example/options.json > target/example-collector.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do
	grep -q listening target/example-collector.log && break
	kill -0 $SERVER 2>/dev/null || { cat target/example-collector.log; exit 1; }
	sleep 0.1
done
grep -q listening target/example-collector.log || { echo "the stand-in did not start"; exit 1; }

PATH="$PWD/stubs:$PATH" mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false \
	-Dlanviza.endpoint=http://127.0.0.1:$PORT/

echo "Sessions stored by the stand-in (store: $STORE):"
curl -s http://127.0.0.1:$PORT/sessions; echo
for token in $(curl -s http://127.0.0.1:$PORT/sessions | node -e \
	'let s="";process.stdin.on("data",(c)=>s+=c).on("end",()=>JSON.parse(s).sessions.forEach((x)=>console.log(x.token)))'); do
	echo "Session $token:"
	curl -s http://127.0.0.1:$PORT/sessions/$token; echo
done
