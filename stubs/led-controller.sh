#!/bin/sh
# Stand-in for the Philips room-status LED controller, a device that is not rebuilt here: it listens
# on TCP 127.0.0.1:5000 with Debian's socat and prints each frame it receives in hex, one line a
# connection. Start it with `sh stubs/led-controller.sh`; Ctrl-C ends it.
exec socat -u TCP-LISTEN:5000,bind=127.0.0.1,reuseaddr,fork SYSTEM:"od -An -v -tx1 | tr -d [:space:]; echo"
