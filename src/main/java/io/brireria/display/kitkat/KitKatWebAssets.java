/*
 * Answers web requests from files bundled in the app's assets. The constructor reads
 * compat/assets.json, a JSON object mapping request URLs to asset file names, and stores the
 * bootstrap text as UTF-8 bytes. intercept() serves the saved room address as compat/room.html,
 * serves mapped URLs from compat/ with a type chosen by file extension, and returns null for any
 * other URL. Some scripts get compat/polyfills.js prepended.
 */
package io.brireria.display.kitkat;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Serves the bundled web assets in place of the matching remote URLs. */
final class KitKatWebAssets {
    static final String ORIGIN = "https://infoscreen-app.vendor.example";
    private final AssetManager assets;
    private final JSONObject replacements;
    private final byte[] roomBootstrap;

    KitKatWebAssets(AssetManager source, String bootstrap) throws IOException {
        assets = source;
        roomBootstrap = bootstrap.getBytes(StandardCharsets.UTF_8);
        // A missing manifest surfaces as the IOException from open(); only malformed JSON is
        // rewrapped.
        try (InputStreamReader input = new InputStreamReader(source.open("compat/assets.json"), StandardCharsets.UTF_8)) {
            StringBuilder value = new StringBuilder();
            char[] characters = new char[2048];
            for (int read; (read = input.read(characters)) != -1; ) {
                value.append(characters, 0, read);
            }
            replacements = new JSONObject(value.toString());
        } catch (JSONException error) {
            throw new IOException("Invalid KitKat asset manifest", error);
        }
    }

    WebResourceResponse intercept(String requestUrl, String roomAddress) throws IOException {
        // Serves the room page only for an exact match with the saved address that also yields a
        // non-empty room id.
        if (requestUrl.equals(roomAddress) && !RoomAddress.idFromSavedUrl(requestUrl).isEmpty()) {
            return new WebResourceResponse("text/html", "UTF-8", assets.open("compat/room.html"));
        }
        // optString gives "" for a URL with no mapping, which leads to the null return.
        String location = replacements.optString(requestUrl);
        if (location.isEmpty()) {
            return null;
        }
        InputStream body = assets.open("compat/" + location);
        if (location.endsWith(".css")) {
            return new WebResourceResponse("text/css", "UTF-8", body);
        }
        if (location.endsWith(".js")) {
            if ("room.js".equals(location)) {
                body = new SequenceInputStream(new ByteArrayInputStream(roomBootstrap), body);
            }
            if ("bootstrap.js".equals(location) || "signalr.js".equals(location) || "room.js".equals(location)) {
                try {
                    // The bootstrap was prepended first, so room.js is served as polyfills, then
                    // bootstrap, then the file itself.
                    body = new SequenceInputStream(assets.open("compat/polyfills.js"), body);
                } catch (IOException error) {
                    // Closes the asset already opened above, so it is not left open when the
                    // polyfills cannot be opened.
                    body.close();
                    throw error;
                }
            }
            return new WebResourceResponse("application/javascript", "UTF-8", body);
        }
        return new WebResourceResponse(mediaType(location), null, body);
    }

    private static String mediaType(String file) {
        // Uses the text after the last dot, so "icons.woff2" gives "woff2"; a name without a dot
        // uses the whole name and throws.
        switch (file.substring(file.lastIndexOf('.') + 1)) {
            case "eot":
                return "application/vnd.ms-fontobject";
            case "png":
                return "image/png";
            case "svg":
                return "image/svg+xml";
            case "ttf":
                return "font/ttf";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            default:
                throw new IllegalArgumentException("Unsupported KitKat asset type");
        }
    }
}
