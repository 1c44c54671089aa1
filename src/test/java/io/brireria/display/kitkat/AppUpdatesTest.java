/*
 * Tests the app update flow against a local HTTPS server that a shell script starts once for the
 * class. The class waits for port 443 to answer and keeps the served manifest text, so a test that
 * rewrites kitkat-latest.json can put it back. Every test runs with SDK_INT pinned to 19. UI tests
 * drive the update icon and its dialogs and poll the main looper until a result appears. The
 * parsing and download tests call Release.parse and verifyDownload directly.
 */
package io.brireria.display.kitkat;

import static io.brireria.display.kitkat.DisplayActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Runs against the update server stand-in, stubs/update-server.sh. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * The directory the script serves the manifest and APK from, below target/update-server.
     */
    private static final String SERVED = "target/update-server/www/downloads/meeting-room-displays/";
    private static final Path LATEST = Paths.get(SERVED + "kitkat-latest.json");
    private static Process server;
    /**
     * The manifest as first read, written back after a test replaces it.
     */
    private static String manifest;

    @BeforeClass public static void startUpdateServer() throws Exception {
        // inheritIO sends the script's output to the test log.
        server = new ProcessBuilder("bash", "stubs/update-server.sh", "target/update-server").inheritIO().start();
        // Up to 301 connection attempts 100 ms apart, about 30 s. The last connect error is
        // rethrown when time runs out or the script process has already exited.
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                break;
            } catch (IOException notYet) {
                if (attempt == 300 || !server.isAlive()) throw notYet;
                Thread.sleep(100);
            }
        }
        manifest = new String(Files.readAllBytes(LATEST), "UTF-8");
    }

    @AfterClass public static void stopUpdateServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Before public void onKitKat() {
        // Each test sees API 19. restoreSdk puts back 35, because SDK_INT is a static field that
        // other test classes also see.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    }

    @After public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Each try first runs the main looper's queued work, then asks for the value, with null
     * meaning "not yet". That gives 600 tries 50 ms apart, about 30 s.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int attempt = 0; attempt < 600; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Only the most recent dialog is compared, so an earlier dialog with the same message does not
     * satisfy the wait.
     */
    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
        });
    }

    /**
     * A download is any file in the app's files directory whose name starts with "vendor-update-".
     */
    private static File[] downloads() {
        return RuntimeEnvironment.getApplication().getFilesDir().listFiles((dir, name) -> name.startsWith("vendor-update-"));
    }

    @Test public void updateIconChecksDownloadsAndStartsTheInstaller() throws Exception {
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vendor-update-old.apk");
        // The leftover download is backdated 25 hours. The zero count right after start shows that
        // startup removed it.
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        DisplayActivity activity = DisplayActivityTest.start();
        assertEquals(0, downloads().length);

        View icon = find(activity, "App updates");
        assertEquals(View.GONE, icon.getVisibility());
        // The update icon stays hidden until this setting is turned on.
        find(activity, "Show app update icon").performClick();
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        awaitDialog("BrireRiaDisplay KitKat 0.1.13 is available.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The positive button starts the download. The installer intent then has to point at the
        // single file that was kept.
        Intent install = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(downloads()[0].getPath(), install.getData().getPath());
    }

    @Test public void aWrongChecksumShowsItsMessageAndKeepsNoFile() throws Exception {
        // The manifest now claims the hex of 32 zero bytes as its sha256, which the served APK
        // does not match.
        Files.write(LATEST, json("14", "0.1.13", AppUpdates.hex(new byte[32])).getBytes("UTF-8"));
        try {
            DisplayActivity activity = DisplayActivityTest.start();
            find(activity, "Show app update icon").performClick();
            find(activity, "App updates").performClick();
            awaitDialog("BrireRiaDisplay KitKat 0.1.13 is available.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            awaitDialog("Update checksum differs");
            assertEquals(0, downloads().length);
        } finally {
            // Restoring in finally keeps the real manifest for later tests even when an assertion
            // fails.
            Files.write(LATEST, manifest.getBytes("UTF-8"));
        }
    }

    @Test public void backgroundCheckStagesTheUpdate() throws Exception {
        DisplayActivity activity = DisplayActivityTest.start();
        // Advancing the looper clock 15 s lets the delayed background check run. await then waits
        // for its network work to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        View icon = await(() -> find(activity, "Install BrireRiaDisplay 0.1.13"));
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(1, downloads().length);
    }

    private static String json(String code, String name, String sha) {
        return "{\"versionCode\": " + code + ", \"versionName\": \"" + name + "\", \"sha256\": \"" + sha + "\"}";
    }

    @Test public void releaseParseTakesOnlyWellFormedVersions() throws IOException {
        AppUpdates.Release release = AppUpdates.Release.parse(manifest);
        assertEquals(14, release.versionCode);
        // The APK name comes from versionName, so "0.1.13" gives
        // "VendorDisplay-KitKat-0.1.13-release.apk".
        assertEquals("VendorDisplay-KitKat-0.1.13-release.apk", release.apkName());
        String sha = release.sha256;
        // Rejected in turn: truncated JSON, a fractional versionCode, a zero versionCode, a
        // suffixed versionName and an upper-case checksum.
        for (String bad : new String[] {"{", json("14.5", "0.1.13", sha), json("0", "0.1.13", sha),
                json("14", "0.1.13-beta", sha), json("14", "0.1.13", sha.toUpperCase())}) {
            assertThrows(bad, IOException.class, () -> AppUpdates.Release.parse(bad));
        }
    }

    @Test public void downloadsAreCheckedForSizeChecksumPackageAndVersion() throws Exception {
        AppUpdates updates = new AppUpdates(RuntimeEnvironment.getApplication());
        File update = new File(RuntimeEnvironment.getApplication().getCacheDir(), "checked.apk");
        byte[] apk = Files.readAllBytes(Paths.get(SERVED + "VendorDisplay-KitKat-0.1.13-release.apk"));
        AppUpdates.Release release = AppUpdates.Release.parse(manifest);
        // The genuine APK with its manifest passes without throwing.
        updates.verifyDownload(release, update, new ByteArrayInputStream(apk));

        // The stream never signals an end and reports every buffer as filled, so only a size limit
        // in verifyDownload can stop the read.
        InputStream endless = new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] buffer, int offset, int length) { return length; }
        };
        assertEquals("The update APK exceeds the supported size.", assertThrows(AppUpdates.UpdateFailure.class,
                () -> updates.verifyDownload(release, update, endless)).getMessage());
        byte[] installed = Files.readAllBytes(Paths.get("target/resources.apk"));
        String installedSha = AppUpdates.hex(MessageDigest.getInstance("SHA-256").digest(installed));
        // The first two claims give a versionName or versionCode the APK does not carry. The third
        // offers target/resources.apk with its true checksum as version 13, so a matching hash
        // alone is not enough.
        assertRejected(updates, update, json("14", "0.1.14", release.sha256), apk);
        assertRejected(updates, update, json("15", "0.1.13", release.sha256), apk);
        assertRejected(updates, update, json("13", "0.1.12", installedSha), installed);
    }

    /**
     * Release.parse has to succeed here, since an IOException would fail the test rather than
     * count as a rejection.
     */
    private static void assertRejected(AppUpdates updates, File update, String release, byte[] apk) throws IOException {
        AppUpdates.Release claimed = AppUpdates.Release.parse(release);
        assertThrows(release, AppUpdates.UpdateFailure.class,
                () -> updates.verifyDownload(claimed, update, new ByteArrayInputStream(apk)));
    }
}
