#!/usr/bin/env bash
# Starts the score-server stand-in (stubs/) and the game in the MicroEmulator window (240x320),
# with the game's HTTP pointed at the stand-in on this machine.
set -e
cd "$(dirname "$0")"
PORT=${SCORE_PORT:-18079}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ScoreServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --device org/microemu/device/large/device.xml --quit game.GameMIDlet
