/*
 * Unit tests for RoomAddress covering room ID and key checks, ID recovery from saved addresses,
 * and origin reduction.
 */
package io.brireria.display.kitkat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomAddressTest {
    @Test public void roomIdsAndKeysAreChecked() {
        assertEquals(KitKatWebAssets.ORIGIN + "/MR/42", RoomAddress.forRoomId("42"));
        assertTrue(RoomAddress.isRoomId("0042"));
        // Empty input, spaces, letters and non-ASCII digits all fail as room IDs, while leading
        // zeros pass.
        for (String bad : new String[] {"", "4 2", "42a", "\u0664\u0662"}) assertFalse(bad, RoomAddress.isRoomId(bad));
        // A key may hold any non-space characters, including accented letters and hyphens.
        assertTrue(RoomAddress.isKey("k1-\u00e9"));
        for (String bad : new String[] {"", "a b", "a\tb"}) assertFalse(bad, RoomAddress.isKey(bad));
    }

    @Test public void savedUrlsGiveTheirRoomId() {
        assertEquals("42", RoomAddress.idFromSavedUrl("https://old.example/MR/42"));
        // The host and port of a saved address do not matter, only its /MR/ path.
        assertEquals("7", RoomAddress.idFromSavedUrl("http://old.example:8080/MR/7"));
        for (String bad : new String[] {"", "42", "https://old.example/MR/", "https://old.example/MR/4a",
                "https://old.example/x/MR/4", "ftp://old.example/MR/4", "https:///MR/4"}) {
            assertEquals(bad, "", RoomAddress.idFromSavedUrl(bad));
        }
    }

    @Test public void originsReadAsThePageReadsThem() {
        // The scheme and host are lower-cased and the path and query dropped.
        assertEquals("https://room.example", RoomAddress.origin("HTTPS://Room.Example/MR/1?x=1"));
        assertEquals("https://room.example", RoomAddress.origin("https://room.example:443/"));
        // User info is dropped, while a non-default port is kept.
        assertEquals("http://room.example:8443", RoomAddress.origin("http://user@room.example:8443/a"));
        for (String bad : new String[] {null, "", "about:blank", "data:text/html,x", "intent://room.example/#Intent;end",
                "javascript:alert(1)", "file:///sdcard/a.html", "https:/MR/1"}) {
            assertEquals(bad, "", RoomAddress.origin(bad));
        }
    }
}
