#!/usr/bin/env bash
# MAM OAuth stand-in over HTTPS: a self-made certificate for 127.0.0.1/localhost, with the JDK's keytool,
# as the stand-in's key store (target/classes/mam/oauth-server.p12, password changeit), and a trust store
# for the tests' JVM (target/tls/truststore, password changeit): the JDK's own CAs plus that certificate.
# Usage (from pom.xml, generate-resources): bash build/oauth-tls.sh <JDK home>
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-${JAVA_HOME:-}}
kt=$jdk/bin/keytool
ks=target/classes/mam/oauth-server.p12
ts=target/tls/truststore
if [ ! -s "$ks" ] || [ ! -s "$ts" ]; then
    rm -rf target/tls "$ks" && mkdir -p target/tls "$(dirname "$ks")"
    "$kt" -genkeypair -keystore "$ks" -storetype PKCS12 -storepass changeit -alias oauth -keyalg RSA \
        -keysize 2048 -validity 3650 -dname "CN=MAM OAuth stand-in" -ext san=ip:127.0.0.1,dns:localhost
    "$kt" -exportcert -rfc -keystore "$ks" -storepass changeit -alias oauth -file target/tls/oauth.pem
    cp "$jdk/lib/security/cacerts" "$ts"
    "$kt" -importcert -noprompt -keystore "$ts" -storepass changeit -alias mam-oauth-stand-in -file target/tls/oauth.pem
fi
