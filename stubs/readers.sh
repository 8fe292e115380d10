#!/usr/bin/env bash
# Device stand-ins for the readers, which are devices and not rebuilt here:
# - /tmp/ttyV0, an echoing pty (socat): the reader behind a serial port
# - /tmp/ttyV1, an echoing pty (socat): the reader behind the USB chip (see stubs/jd2xx/JD2XX.java)
# - readers.EchoReader: the reader on Ethernet, TCP 127.0.0.1:10001, answering the device searches
# Runs until Ctrl+C, which stops them all.
cd "$(dirname "$0")/.." || exit 1
mvn -q compile || exit 1
trap 'kill $(jobs -p) 2>/dev/null' EXIT
socat PTY,link=/tmp/ttyV0,raw,echo=0 EXEC:cat &
socat PTY,link=/tmp/ttyV1,raw,echo=0 EXEC:cat &
java -cp target/classes readers.EchoReader
