#!/bin/bash
# Starts the stand-in for the office's Windows file server (WiFi sync): Samba serving the share
# "mobilepark" from <root>/share on 127.0.0.1:445, user "sync" with password "geheim".
# Usage: stubs/samba/start.sh [root]   (default /tmp/mobilepark-smb, the tests' -Dstubs.share)
set -euo pipefail
ROOT="${1:-/tmp/mobilepark-smb}"
mkdir -p "$ROOT"/{share,private,state,cache,lock,pid,ncalrpc,log}
sed "s|@ROOT@|$ROOT|g" "$(dirname "$0")/smb.conf" > "$ROOT/smb.conf"
id sync >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin sync
printf 'geheim\ngeheim\n' | smbpasswd -c "$ROOT/smb.conf" -s -a sync >/dev/null
[ -f "$ROOT/pid/smbd.pid" ] && kill "$(cat "$ROOT/pid/smbd.pid")" 2>/dev/null && sleep 1
smbd -D -s "$ROOT/smb.conf"
for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start" >&2; exit 1
