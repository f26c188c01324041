#!/usr/bin/env bash
# Serves the machine stand-in (stubs/GrblStandIn.java, a stand-in for the milling controller)
# on a pseudo-terminal with socat. Each open of the port starts a fresh controller, as a board
# resets when its port opens: the next pseudo-terminal waits before the current one is closed,
# so the port can be opened again at once.
#   stubs/serve-machine.sh [port]     (default /tmp/dev/cu.usbmodem1)
# Settings such as GRBL_VERSION are read from the environment (see GrblStandIn.java).
set -eu
port=${1:-/tmp/dev/cu.usbmodem1}
classes=$(mktemp -d)
javac -d "$classes" "$(dirname "$0")/GrblStandIn.java"
mkdir -p "$(dirname "$port")"
rm -f "$port"
trap 'exit' INT TERM
trap 'pkill -P $$; rm -rf "$classes" "$port" "$port".[01]' EXIT
slot=0
while true; do
	socat -t 0 PTY,link="$port.$slot",raw,echo=0,wait-slave EXEC:"java -cp $classes GrblStandIn" &
	pid=$!
	until [ -e "$port.$slot" ]; do sleep 0.02; done
	ln -sfn "$(readlink "$port.$slot")" "$port"
	# the stand-in starts once the port is opened; then the next one is made ready
	until pgrep -P $pid >/dev/null || ! kill -0 $pid 2>/dev/null; do sleep 0.02; done
	slot=$((1 - slot))
done
