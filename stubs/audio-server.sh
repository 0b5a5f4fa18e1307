#!/usr/bin/env bash
# Stand-in for the album audio host, which can't be had here: serves the track files in
# stubs/audio on 127.0.0.1, at the port of the app's download_address setting (8471 unless given).
cd "$(dirname "$0")/audio" && exec python3 -m http.server "${1:-8471}" --bind 127.0.0.1
