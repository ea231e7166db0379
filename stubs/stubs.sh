#!/usr/bin/env bash
# Stand-ins for the shop's Windows computers: starts and stops a real Firebird 3 server (Debian's
# firebird3.0-server) on 127.0.0.1:3050 with a private config whose databases.conf maps the app's
# Windows database names to local files, creating the ERP databases from stubs/erp*.sql when they
# do not exist; and the label print service stand-in (stubs/labelservice) on 127.0.0.1:8088, which
# writes the labels it prints as PNG files into $STUBS_DIR/labels and its pairing text into
# $STUBS_DIR/pairing.txt.  Usage: bash stubs/stubs.sh start|stop
# Settings: STUBS_DIR (runtime folder, default /tmp/pridafen-stubs), FB_PORT (3050), PRINT_PORT
# (8088), PRINT_KEY (the service key, at least 16 characters).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${STUBS_DIR:-/tmp/pridafen-stubs}
port=${FB_PORT:-3050}
print_port=${PRINT_PORT:-8088}
print_key=${PRINT_KEY:-demo-servis-anahtari-2026}
root='C:\AKINSOFT\Wolvox9\Database_FB'
company="$root\\SIRKET.FDB"
year="$root\\001\\2026\\WOLVOX.FDB"

install_server() {
  command -v isql-fb >/dev/null && [ -x /usr/sbin/firebird ] && return
  apt-get update -q
  echo 'firebird3.0-server shared/firebird/sysdba_password/first_install password masterkey' | debconf-set-selections
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends firebird3.0-server firebird3.0-utils
}

as_firebird() { setpriv --reuid=firebird --regid=firebird --init-groups "$@"; }

wait_port() {
  for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return
    sleep 0.2
  done
  echo "nothing answers on port $1" >&2
  return 1
}

stop() {
  local name pid
  for name in labelservice firebird; do
    [ -f "$run/$name.pid" ] || continue
    pid=$(cat "$run/$name.pid")
    kill -TERM "$pid" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    rm -f "$run/$name.pid"
  done
}

start_label_service() {
  local jar="$run/lib/json-20250517.jar"
  [ -f "$jar" ] || mvn -B -q dependency:copy -Dartifact=org.json:json:20250517 -DoutputDirectory="$run/lib"
  mkdir -p "$run/labels"
  java -Djava.awt.headless=true -cp "$jar" "$here/labelservice/LabelPrintService.java" \
    "$print_port" "$print_key" "$run/labels" >"$run/pairing.txt" 2>"$run/labelservice.log" &
  echo $! > "$run/labelservice.pid"
  wait_port "$print_port"
  echo "Label print service stand-in on 127.0.0.1:$print_port; pairing text:"
  cat "$run/pairing.txt"
}

start() {
  install_server
  stop
  local lib; lib=$(dirname "$(dirname "$(dpkg -L firebird3.0-server-core | grep 'plugins/libEngine12.so$')")")
  mkdir -p "$run/conf/intl" "$run/data"
  for f in firebird.conf databases.conf plugins.conf fbtrace.conf; do cp "/etc/firebird/3.0/$f" "$run/conf/"; done
  ln -sf "$lib/firebird.msg" "$run/conf/firebird.msg"
  cp "$lib/intl/libfbintl.so" "$run/conf/intl/"
  cp /etc/firebird/3.0/fbintl.conf "$run/conf/intl/"
  printf 'RemoteBindAddress = 127.0.0.1\nRemoteServicePort = %s\nDatabaseAccess = Restrict %s\n' "$port" "$run/data" >> "$run/conf/firebird.conf"
  printf '%s = %s\n%s = %s\n' "$company" "$run/data/sirket.fdb" "$year" "$run/data/wolvox_001_2026.fdb" >> "$run/conf/databases.conf"
  chown -R firebird:firebird "$run/data"
  chmod 755 "$run"
  # The SYSDBA password is set while no server runs (a preseed only works on a first install).
  echo "CREATE OR ALTER USER SYSDBA PASSWORD 'masterkey' USING PLUGIN Srp; COMMIT;" |
    as_firebird isql-fb -q -user SYSDBA /var/lib/firebird/3.0/system/security3.fdb
  FIREBIRD="$run/conf" setpriv --reuid=firebird --regid=firebird --init-groups /usr/sbin/firebird >"$run/firebird.log" 2>&1 &
  echo $! > "$run/firebird.pid"
  wait_port "$port"
  if [ ! -f "$run/data/sirket.fdb" ]; then
    create "$company" "$here/erp-company.sql"
    create "$year" "$here/erp.sql"
  fi
  start_label_service
}

create() {
  echo "CREATE DATABASE '127.0.0.1/$port:$1' USER 'SYSDBA' PASSWORD 'masterkey' PAGE_SIZE 16384 DEFAULT CHARACTER SET WIN1254;" | isql-fb -q
  isql-fb -q -bail -user SYSDBA -password masterkey -ch UTF8 -i "$2" "127.0.0.1/$port:$1"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
