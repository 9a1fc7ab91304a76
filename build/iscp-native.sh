#!/usr/bin/env bash
# ISCP tunnel stand-ins: builds the native stand-ins of stubs/native with gcc on this machine into
# target/native (libiscp-android.so, libProxyService.so; the tests load them from java.library.path),
# and makes the plain test CA (ca.pem) and client bundle (client.p12) the tunnel code copies from its
# package, with the JDK's keytool, into target/classes/com/evtevia/epri/iscp.
# Usage (from pom.xml, generate-resources): bash build/iscp-native.sh <JDK home>
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-${JAVA_HOME:-}}
command -v gcc >/dev/null 2>&1 || { echo "iscp-native.sh: gcc is needed (Debian package gcc)" >&2; exit 1; }
[ -f "$jdk/include/jni.h" ] || { echo "iscp-native.sh: no JNI headers under $jdk/include (a JDK is needed)" >&2; exit 1; }

# 1. the two libraries
src=stubs/native
out=target/native
mkdir -p "$out"
for lib in iscp-android:iscp.c ProxyService:proxyservice.c; do
    so=$out/lib${lib%%:*}.so
    c=$src/${lib#*:}
    if [ ! -f "$so" ] || [ "$c" -nt "$so" ] || [ "$src/relay.c" -nt "$so" ] || [ "$src/relay.h" -nt "$so" ]; then
        gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c" "$src/relay.c" -lpthread
    fi
done

# 2. test material: a self-made CA, and a client key with its certificate signed by that CA
res=target/classes/com/evtevia/epri/iscp
if [ ! -s "$res/ca.pem" ] || [ ! -s "$res/client.p12" ]; then
    tmp=target/iscp-pki
    kt=$jdk/bin/keytool
    rm -rf "$tmp" && mkdir -p "$tmp" "$res"
    "$kt" -genkeypair -keystore "$tmp/ca.p12" -storetype PKCS12 -storepass changeit -alias ca -keyalg RSA \
        -keysize 2048 -validity 3650 -dname "CN=ISCP test CA" -ext bc:c
    "$kt" -exportcert -rfc -keystore "$tmp/ca.p12" -storepass changeit -alias ca -file "$tmp/ca.pem"
    "$kt" -genkeypair -keystore "$tmp/client.p12" -storetype PKCS12 -storepass changeit -alias client -keyalg RSA \
        -keysize 2048 -validity 3650 -dname "CN=ISCP test client"
    "$kt" -certreq -keystore "$tmp/client.p12" -storepass changeit -alias client \
        | "$kt" -gencert -rfc -keystore "$tmp/ca.p12" -storepass changeit -alias ca -validity 3650 > "$tmp/client.pem"
    "$kt" -importcert -noprompt -keystore "$tmp/client.p12" -storepass changeit -alias ca -file "$tmp/ca.pem"
    "$kt" -importcert -noprompt -keystore "$tmp/client.p12" -storepass changeit -alias client -file "$tmp/client.pem"
    cp "$tmp/ca.pem" "$tmp/client.p12" "$res/"
fi
