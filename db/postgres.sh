#!/usr/bin/env bash
# Starts the PostgreSQL cluster of the RBAC store on 127.0.0.1:55432 and makes it ready: it
# installs PostgreSQL where initdb is missing, creates the cluster in a folder of its own as the
# postgres user (initdb refuses root), starts it, creates the service's role and database and
# applies the schema. Running it again while the cluster is up changes nothing.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=55432
DIR=/tmp/rbac-postgres-$PORT
SCHEMA="$PWD/002_confluent/src/main/resources/rbac_schema.sql"

bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1; }
if [ ! -x "$(bin)/initdb" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
BIN=$(bin)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
psql_pg() { as_pg "$BIN/psql" -X -q -v ON_ERROR_STOP=1 -h "$DIR" -p $PORT -U postgres "$@"; }

if [ ! -s "$DIR/data/PG_VERSION" ]; then
  mkdir -p "$DIR"
  [ "$(id -u)" = 0 ] && chown postgres: "$DIR"
  echo postgres > "$DIR/pwfile"
  as_pg "$BIN/initdb" -D "$DIR/data" -U postgres --pwfile="$DIR/pwfile" \
    --auth-local=peer --auth-host=scram-sha-256 > /dev/null
  rm -f "$DIR/pwfile"
fi
if ! as_pg "$BIN/pg_ctl" -D "$DIR/data" status > /dev/null; then
  as_pg "$BIN/pg_ctl" -D "$DIR/data" -l "$DIR/log" -w start \
    -o "-c listen_addresses=127.0.0.1 -p $PORT -k $DIR"
fi

# The service connects as role rbac (password rbac) to database rbac; postgres (password postgres)
# owns the schema.
if [ -z "$(psql_pg -d postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'rbac'")" ]; then
  psql_pg -d postgres -c "CREATE ROLE rbac LOGIN PASSWORD 'rbac'"
fi
if [ -z "$(psql_pg -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'rbac'")" ]; then
  psql_pg -d postgres -c "CREATE DATABASE rbac"
fi
if [ -z "$(psql_pg -d rbac -tAc "SELECT to_regclass('public.role_binding')")" ]; then
  psql_pg -d rbac -1 -f - < "$SCHEMA"
fi
echo "PostgreSQL is up on 127.0.0.1:$PORT (data in $DIR)"
