#!/usr/bin/env bash
# Builds the game when its sources changed and starts it in MicroEmulator's window with the
# project's phone (emulator/sc3/device.xml). ./play.sh --headless runs it without a window.
set -e
cd "$(dirname "$0")"

if [ ! -f target/sc3.jad ] || [ -n "$(find pom.xml src emulator -newer target/sc3.jad -print -quit)" ]; then
  mvn -q -B -DskipTests package
fi

exec java -cp "$(cat target/emulator.classpath):emulator" org.microemu.app.Main "$@" \
  --device sc3/device.xml --appclasspath target/sc3.jar --propertiesjad target/sc3.jad SC3
