#!/bin/bash
# Builds the STX driver and starts it with the device stand-in (stubs/) on pseudo-terminals.
# Arguments go to the program: the main configuration file (default config/STXDriver.xml).
set -e
cd "$(dirname "$0")"
PORTS=/tmp/stx-standin/ttySTX1:/tmp/stx-standin/ttyBCR1
mvn -q -B -DskipTests package
mkdir -p logs/LowLevel logs/HighLevel logs/TCP logs/Errors
rm -f ${PORTS//:/ }
python3 stubs/stx_standin.py stubs/standin.dat ${PORTS//:/ } &
trap "kill $!" EXIT
until [ -e ${PORTS##*:} ]; do sleep 0.1; done
[ -n "$DISPLAY" ] || XVFB="xvfb-run -a"
$XVFB env LD_PRELOAD="$PWD/target/libptyparity.so" java --module-path target/fx --add-modules javafx.controls \
	-Dgnu.io.rxtx.SerialPorts=$PORTS -cp "target/classes:target/lib/*" com.galmefen.driver.JSTXDriver "$@"
