/*
 * Maps a colour, hex code or status word to one of three fixed byte commands and writes the chosen
 * command to a local TCP port.
 */
package io.brireria.display.kitkat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

final class PhilipsLed {
    static byte[] command(String color) {
        if (color == null) {
            return null;
        }
        String encoded;
        // Input is trimmed and lowercased first, so " Green " matches. Null or unrecognised input
        // returns null, and the command's own hex string is accepted as well.
        switch (color.trim().toLowerCase(Locale.ROOT)) {
            case "#008000":
            case "success":
            case "green":
            case "#00ff00":
            case "00ff00":
            case "090100f3010080007a":
                encoded = "090100F3010080007A";
                break;
            case "#ff0000":
            case "error":
            case "red":
            case "ff0000":
            case "090100f301ff000005":
                encoded = "090100F301FF000005";
                break;
            case "#ffff00":
            case "warning":
            case "yellow":
            case "ffff00":
            case "090100f301ffff00fa":
                encoded = "090100F301FFFF00FA";
                break;
            default:
                return null;
        }
        // Two hex characters make one byte, so each 18-character command becomes 9 bytes.
        byte[] bytes = new byte[encoded.length() / 2];
        for (int index = 0; index < encoded.length(); index += 2) {
            bytes[index / 2] = (byte) Integer.parseInt(encoded.substring(index, index + 2), 16);
        }
        return bytes;
    }

    static boolean send(byte[] payload) {
        try (Socket connection = new Socket()) {
            // Connects to loopback port 5000 with a 1-second timeout. Any IOException makes the
            // method return false, and no reply is read.
            connection.connect(new InetSocketAddress("127.0.0.1", 5000), 1000);
            connection.getOutputStream().write(payload);
            return true;
        } catch (IOException error) {
            return false;
        }
    }
}
