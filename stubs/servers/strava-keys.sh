#!/usr/bin/env bash
# Makes what the Strava and rain radar stand-ins need, in folder $1 (once): the servers' key for
# www.strava.com and tilecache.rainviewer.com (server.jks), a trust store with its certificate
# (truststore.jks), and a hosts file that puts www.strava.com at 127.0.0.1 and
# tilecache.rainviewer.com at 127.0.0.2 (hosts), for -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file.
set -e
d=${1:-target/strava}
mkdir -p "$d"
grep -qs rainviewer "$d/hosts" && exit 0
rm -f "$d/server.jks" "$d/truststore.jks"
keytool -genkeypair -alias strava -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.strava.com \
    -ext SAN=dns:www.strava.com,dns:tilecache.rainviewer.com -keystore "$d/server.jks" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias strava -keystore "$d/server.jks" -storepass changeit -file "$d/strava.cer"
keytool -importcert -alias strava -file "$d/strava.cer" -keystore "$d/truststore.jks" -storepass changeit -noprompt
printf '127.0.0.1 localhost www.strava.com\n127.0.0.2 tilecache.rainviewer.com\n' > "$d/hosts"
