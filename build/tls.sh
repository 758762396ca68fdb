#!/usr/bin/env bash
# Makes the stand-ins' TLS certificate for every host in stubs/hosts, and a trust store holding it
# that the test and run JVMs are given (javax.net.ssl.trustStore). Usage: tls.sh TARGET_DIR JAVA_HOME
set -euo pipefail
target=$1; keytool=$2/bin/keytool
base=$(cd "$(dirname "$0")/.." && pwd)
dir=$target/stub-tls
[ -f "$dir/truststore.p12" ] && [ "$dir/truststore.p12" -nt "$base/stubs/hosts" ] && exit 0
rm -rf "$dir" && mkdir -p "$dir"
san=$(awk '!/^#/ && NF>1 {print "dns:"$2}' "$base/stubs/hosts" | paste -sd, -)
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=$san,ip:127.0.0.1" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -alias standin -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/standin.cer"
"$keytool" -importcert -noprompt -alias standin -file "$dir/standin.cer" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
