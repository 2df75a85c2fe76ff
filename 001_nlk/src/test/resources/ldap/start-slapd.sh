#!/bin/sh
# Starts a throwaway LDAP directory (slapd) for the tests and for a local run:
# 127.0.0.1:$LDAP_PORT (default 3890), base dc=cmap,dc=test, config and data in $LDAP_DIR
# (default /tmp/cmap-slapd), loaded with users.ldif next to this script (accounts alice, bob,
# carol with passwords alice-pw, bob-pw, carol-pw; groups Teachers and Smith Family).
# A directory started earlier by this script is stopped first. Stop it with:
#   kill $(cat /tmp/cmap-slapd/slapd.pid)
# Servers use it with the settings ldap.host=127.0.0.1 ldap.port=3890 (ldap.mode unset = plain).
set -e
PORT=${LDAP_PORT:-3890}
DIR=${LDAP_DIR:-/tmp/cmap-slapd}
HERE=$(cd "$(dirname "$0")" && pwd)

if [ ! -x /usr/sbin/slapd ] || ! command -v ldapsearch >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y slapd ldap-utils || { apt-get update && apt-get install -y slapd ldap-utils; }
fi

if [ -f "$DIR/slapd.pid" ] && kill -0 "$(cat "$DIR/slapd.pid")" 2>/dev/null; then
    kill "$(cat "$DIR/slapd.pid")"
    sleep 1
fi
rm -rf "$DIR"
mkdir -p "$DIR/db"

cat > "$DIR/slapd.conf" <<CONF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include /etc/ldap/schema/nis.schema
modulepath /usr/lib/ldap
moduleload back_mdb
pidfile $DIR/slapd.pid
argsfile $DIR/slapd.args
database mdb
maxsize 10485760
suffix "dc=cmap,dc=test"
directory $DIR/db
access to attrs=userPassword by self read by anonymous auth by * none
access to * by * read
CONF

/usr/sbin/slapadd -q -f "$DIR/slapd.conf" -l "$HERE/users.ldif"
/usr/sbin/slapd -f "$DIR/slapd.conf" -h "ldap://127.0.0.1:$PORT/"

i=0
until ldapsearch -x -H "ldap://127.0.0.1:$PORT/" -b dc=cmap,dc=test -s base >/dev/null 2>&1; do
    i=$((i + 1))
    if [ $i -gt 50 ]; then
        echo "slapd did not start on 127.0.0.1:$PORT" >&2
        exit 1
    fi
    sleep 0.2
done
echo "slapd listening on 127.0.0.1:$PORT (pid $(cat "$DIR/slapd.pid"))"
