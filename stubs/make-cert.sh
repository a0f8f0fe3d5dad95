#!/bin/sh
# Stand-in for the servers' real TLS certificates: makes a throwaway self-signed key for the local
# stand-in server (stubs/server), valid for every host in stubs/hosts.
# Usage: stubs/make-cert.sh <targetDir>  ->  <targetDir>/stubs/server.jks (key) and
# <targetDir>/stubs/trust.jks (its certificate, for -Djavax.net.ssl.trustStore). Password: standin.
set -e
hosts="$(dirname "$0")/hosts"
out="$1/stubs"
if [ "$out/server.jks" -nt "$hosts" ] && [ "$out/trust.jks" -nt "$hosts" ]; then
    exit 0
fi
mkdir -p "$out"
rm -f "$out/server.jks" "$out/trust.jks" "$out/server.crt"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
keytool -genkeypair -keystore "$out/server.jks" -storetype JKS -storepass standin -keypass standin \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" -ext "SAN=$san"
keytool -exportcert -keystore "$out/server.jks" -storepass standin -alias standin -file "$out/server.crt"
keytool -importcert -noprompt -keystore "$out/trust.jks" -storetype JKS -storepass standin \
    -alias standin -file "$out/server.crt"
rm -f "$out/server.crt"
