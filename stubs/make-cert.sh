#!/bin/sh
# Makes the stand-in server's self-signed certificate for every host in stubs/hosts:
# stub-server.p12 holds the key (the server's), stub-trust.p12 the certificate alone (the trust
# store of tests and runs, -Djavax.net.ssl.trustStore). Password of both: changeit.
set -e
cd "$(dirname "$0")"
san=$(grep '^\${stub.ip}' hosts | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
rm -f stub-server.p12 stub-trust.p12 stub.crt
keytool -genkeypair -keystore stub-server.p12 -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg EC -groupname secp256r1 -validity 36500 -dname "CN=stand-in server" -ext "san=$san"
keytool -exportcert -keystore stub-server.p12 -storepass changeit -alias stub -file stub.crt
keytool -importcert -noprompt -keystore stub-trust.p12 -storetype PKCS12 -storepass changeit -alias stub -file stub.crt
rm stub.crt
