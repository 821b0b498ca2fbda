#!/usr/bin/env bash
# Creates the metadata database from src/main/resources/db/sqlmaestro.sql on the local PostgreSQL:
# a role ABCUSER that logs in with ABCPASSWORD over TCP, and the database sqlmaestro it owns.
# Run as a user that may administer PostgreSQL (root or postgres). With --recreate, an existing
# database is dropped first.
set -euo pipefail
cd "$(dirname "$0")/.."
: "${ABCUSER:=maestro}" "${ABCPASSWORD:=maestro}"
psql_admin() { if [ "$(id -un)" = postgres ]; then psql -v ON_ERROR_STOP=1 -qAt "$@"; else su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $(printf '%q ' "$@")"; fi; }

hba=$(psql_admin -c "show hba_file")
if ! grep -q "^host all $ABCUSER 127.0.0.1/32 scram-sha-256" "$hba"; then
    sed -i "0,/^\(local\|host\)/s//host all $ABCUSER 127.0.0.1\/32 scram-sha-256\n&/" "$hba"
    psql_admin -c "select pg_reload_conf()" >/dev/null
fi
if [ "$(psql_admin -v user="$ABCUSER" <<< "select count(*) from pg_roles where rolname = :'user'")" = 0 ]; then
    psql_admin -v user="$ABCUSER" <<< 'create role :"user" login'
fi
psql_admin -v user="$ABCUSER" -v password="$ABCPASSWORD" <<< "alter role :\"user\" password :'password'"
if [ "${1:-}" = --recreate ]; then
    psql_admin -c "drop database if exists sqlmaestro with (force)"
fi
if [ "$(psql_admin -c "select count(*) from pg_database where datname = 'sqlmaestro'")" = 0 ]; then
    psql_admin -v user="$ABCUSER" <<< 'create database sqlmaestro owner :"user"'
    PGPASSWORD="$ABCPASSWORD" psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U "$ABCUSER" -d sqlmaestro -f src/main/resources/db/sqlmaestro.sql
fi
