#!/usr/bin/env bash
# Runs vmuxd with its stand-ins on this machine.
#   bash stubs/run.sh test    builds and runs all tests (database vmuxd_test, made anew)
#   bash stubs/run.sh start   builds, then starts the example: database skm_master with the example
#                             data (made once), two DS stand-ins and the daemon in the foreground
# Both start PostgreSQL when it is not running and make the folders under /opt/sarch it needs.
set -euo pipefail
cd "$(dirname "$0")/.."

start_postgres() {
  if ! pg_isready -q -h localhost; then
    read -r ver name _ < <(pg_lsclusters -h | head -n 1)
    pg_ctlcluster "$ver" "$name" start
    until pg_isready -q -h localhost; do sleep 1; done
  fi
  runuser -u postgres -- psql -q -c "do \$\$ begin if not exists (select from pg_roles where rolname='vmuxd') then create role vmuxd login password 'vmuxd'; end if; end \$\$"
}

# create_db NAME [DATA.sql...]: makes database NAME with the schema and the replacements' tables.
create_db() {
  local db=$1; shift
  runuser -u postgres -- createdb -O vmuxd "$db"
  for f in src/main/resources/schema.sql stubs/db/tables.sql "$@"; do
    PGPASSWORD=vmuxd psql -q -v ON_ERROR_STOP=1 -h localhost -U vmuxd -d "$db" -f "$f"
  done
}

start_postgres
# The snapshot folder, and the master server's address file that the alert log URL is built from,
# pointing at this machine.
mkdir -p /opt/sarch/var/vwall/snapshot /opt/sarch/var/conf/master
[ -s /opt/sarch/var/conf/master/s_master ] || echo 127.0.0.1 > /opt/sarch/var/conf/master/s_master
case "${1:-}" in
  test)
    runuser -u postgres -- dropdb --if-exists vmuxd_test
    create_db vmuxd_test
    mvn -B test
    ;;
  start)
    mvn -B -q -DskipTests package
    if ! runuser -u postgres -- psql -lqt | cut -d'|' -f1 | grep -qw skm_master; then
      create_db skm_master stubs/db/example.sql
    fi
    java -cp target/vmuxd-1.0.jar dsserver.DSServer 6001 1 1920 1080 admin admin > ds-101.log 2>&1 &
    java -cp target/vmuxd-1.0.jar dsserver.DSServer 6002 1 1920 1080 admin admin > ds-102.log 2>&1 &
    trap 'kill $(jobs -p) 2>/dev/null' EXIT
    java -Dlog4j.conf=logger_vmuxd.conf -jar target/vmuxd-1.0.jar
    ;;
  *)
    echo "usage: bash stubs/run.sh test|start" >&2; exit 2
    ;;
esac
