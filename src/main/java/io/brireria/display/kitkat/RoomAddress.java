/*
 * Maps room IDs to room page addresses and back, and checks the key and room ID typed on the
 * settings screen. forRoomId always builds on KitKatWebAssets.ORIGIN, and idFromSavedUrl recovers
 * the ID from a saved http or https address on any host. origin reduces an address to the form the
 * page reports as its own location. All parsing goes through java.net.URL, and malformed input
 * ends as "".
 */
package io.brireria.display.kitkat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/** Builds and reads the room page addresses, and checks what the settings screen accepts. */
final class RoomAddress {
    private RoomAddress() {}

    static String forRoomId(String id) {
        return KitKatWebAssets.ORIGIN + "/MR/" + id;
    }

    static boolean isRoomId(String value) {
        // matches needs the whole string to fit, and [0-9] is ASCII only, so "" and other scripts'
        // digits fail while "0042" passes.
        return value.matches("[0-9]+");
    }

    /** An unset key is "" and fails, as does any key with white space in it. */
    static boolean isKey(String value) {
        return value.matches("\\S+");
    }

    /** The digits after /MR/ of an http or https room address, or "" for anything else. */
    static String idFromSavedUrl(String url) {
        // Checking the origin first rules out null, malformed, non-http(s) and hostless input, so
        // the parse below never returns null here.
        if (origin(url).isEmpty()) {
            return "";
        }
        String path = parse(url).getPath();
        // getPath excludes any query, and substring(4) drops the "/MR/" prefix: "/MR/7" gives "7",
        // while "/x/MR/4" or "/MR/" give "".
        return path.matches("/MR/[0-9]+") ? path.substring(4) : "";
    }

    /**
     * scheme://host, plus :port when it isn't the scheme's default, lower-cased as the page's
     * location.protocol + '//' + location.host reads. "" for null and for anything but http or
     * https with a host.
     */
    static String origin(String url) {
        URL address = url == null ? null : parse(url);
        if (address == null || address.getHost().isEmpty()
                || !address.getProtocol().matches("(?i)https?")) {
            return "";
        }
        // getPort is -1 when the address names no port.
        int port = address.getPort();
        String origin = address.getProtocol() + "://" + address.getHost()
                + (port == -1 || port == address.getDefaultPort() ? "" : ":" + port);
        return origin.toLowerCase(Locale.ROOT);
    }

    private static URL parse(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException error) {
            return null;
        }
    }
}
