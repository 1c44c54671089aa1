#!/bin/bash
# Stand-in for the update server at AppUpdates.CHANNEL, a host that is not rebuilt here. It makes a
# self-signed certificate for vendor.example and a PKCS12 trust store holding it, links an update
# APK of io.brireria.display.kitkat 0.1.13 (versionCode 14) with aapt2, writes kitkat-latest.json
# with that file's SHA-256, and serves the folder over HTTPS on port 443 with Debian's
# `openssl s_server -WWW`. Usage: bash stubs/update-server.sh [folder, default target/update-server]
set -e
channel=www/downloads/meeting-room-displays
apk=$channel/VendorDisplay-KitKat-0.1.13-release.apk
mkdir -p "${1:-target/update-server}/$channel"
cd "${1:-target/update-server}"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=vendor.example \
    -addext subjectAltName=DNS:vendor.example -keyout key.pem -out cert.pem 2>/dev/null
rm -f truststore.p12
keytool -importcert -noprompt -alias vendor.example -file cert.pem -keystore truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
cat > AndroidManifest.xml <<'MANIFEST'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="io.brireria.display.kitkat" android:versionCode="14" android:versionName="0.1.13" />
MANIFEST
aapt2 link --manifest AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -o "$apk"
sha=$(sha256sum "$apk" | cut -d ' ' -f 1)
printf '{"versionCode": 14, "versionName": "0.1.13", "sha256": "%s"}\n' "$sha" > "$channel/kitkat-latest.json"
cd www
exec openssl s_server -WWW -accept 443 -cert ../cert.pem -key ../key.pem -quiet
