#!/bin/sh
# Runs Android Lint with the built check (mvn -B -pl 001_checks package) on sample/,
# reading the Maven metadata from sample/repo served on 127.0.0.1.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/lint-cp.txt
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory sample/repo >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -Duser.home="$(mktemp -d)" -Drenreria.metadata.url="http://127.0.0.1:$PORT/io/renreria/sdk/maven-metadata.xml" \
  -cp "$(cat target/lint-cp.txt)" com.android.tools.lint.Main --offline --lint-rule-jars target/checks-1.0.0.jar \
  --check OutdatedVersion --text stdout --lint-model sample/lint-model
