#!/usr/bin/env bash
# Starts the TV app in its host (Robolectric, see TvHost) with the stand-ins of stubs/ on 127.0.0.1:
# the vendor's server on 8686 (BuildConfig's server base, through -Dtvquiz.server), the bank catalog
# host on 8687 and the TV's adbd on 5555. Ctrl-C stops them all.
set -eu
cd "$(dirname "$0")"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
python3 stubs/vendor.py --port 8686 &
python3 stubs/catalog.py --port 8687 &
python3 stubs/adbd.py --port 5555 &
mvn -q test -Dtest=TvHost -Dtvquiz.server=http://127.0.0.1:8686
