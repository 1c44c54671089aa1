/*
 * Drives DisplayActivity under Robolectric through its setup screen, room WebView, SSL handling,
 * LED prompts and KitKat compatibility assets. Tests seed the "room" SharedPreferences, start the
 * activity, and find views by walking the decor view tree for their shown text. No page really
 * loads, so the tests call the WebViewClient and WebChromeClient hooks directly and read what the
 * activity shows in reply. Timed behaviour is driven by idling the main looper for a set time. The
 * @After hook puts SDK_INT back to 35 for the tests that change it.
 */
package io.brireria.display.kitkat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.security.KeyChain;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
    /**
     * The room 42 address as RoomAddress.forRoomId("42") builds it.
     */
    static final String ROOM = KitKatWebAssets.ORIGIN + "/MR/42";
    /**
     * The prompt message that marks a page's request for an LED colour. Prompts with other
     * messages are not handled.
     */
    private static final String LED = "BrireRiaDisplayKitKat.led";

    @After public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("room", 0);
    }

    /**
     * setup() takes the activity through create, start and resume, so the first screen is already
     * built.
     */
    static DisplayActivity start() {
        return Robolectric.buildActivity(DisplayActivity.class).setup().get();
    }

    /**
     * Saving a complete setup before start makes the activity open the room instead of the setup
     * screen.
     */
    private static DisplayActivity openRoom(boolean led) {
        settings().edit().putString("url", ROOM).putString("key", "k1").putBoolean("philipsLed", led).apply();
        return start();
    }

    /**
     * A pre-order walk, parent before children. find therefore returns the first match in tree
     * order.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                views(((ViewGroup) root).getChildAt(index), type, found);
            }
        }
        return found;
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type, new ArrayList<>());
    }

    /** The view whose text or content description is the given text, or null. */
    static View find(Activity activity, String text) {
        for (View view : views(activity, View.class)) {
            // Text views match on their text and all other views on their content description, so
            // image views can be found by label.
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (shown != null && text.equals(shown.toString())) return view;
        }
        return null;
    }

    /**
     * null while the setup screen is showing, since that screen holds no WebView.
     */
    private static WebView web(Activity activity) {
        List<WebView> found = views(activity, WebView.class);
        return found.isEmpty() ? null : found.get(0);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /**
     * Moves the looper clock forward and runs every delayed post that falls due within the given
     * time.
     */
    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static String read(InputStream input) throws IOException {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void setupScreenMarksBadInputAndSavesAGoodSetup() {
        DisplayActivity activity = start();
        assertEquals(1, views(activity, ImageView.class).size());
        EditText key = views(activity, EditText.class).get(0);
        EditText room = views(activity, EditText.class).get(1);
        assertEquals("Screen key", key.getHint().toString());
        assertEquals("Room ID (digits after /MR/)", room.getHint().toString());
        assertTrue(((CheckBox) find(activity, "Philips room-status LED")).isChecked());

        key.setText("two words");
        room.setText("42");
        find(activity, "Open room").performClick();
        // A key with white space fails, and the room stays unsaved.
        assertEquals("Enter a valid screen key", key.getError().toString());
        key.setText("k1");
        room.setText("/MR/42");
        find(activity, "Open room").performClick();
        // The room field takes only the digits, so a pasted "/MR/42" is marked.
        assertEquals("Enter the digits after /MR/", room.getError().toString());
        assertTrue(settings().getAll().isEmpty());

        // Surrounding spaces are accepted, and the saved url is the ROOM address.
        room.setText(" 42 ");
        find(activity, "Open room").performClick();
        assertEquals(ROOM, settings().getString("url", null));
        assertEquals("k1", settings().getString("key", null));
        assertTrue(settings().getBoolean("philipsLed", false));
        assertEquals(ROOM, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test public void savedSetupOpensTheRoomAndCanBeCleared() {
        settings().edit().putString("url", "https://old.example/MR/7").putString("key", "k1")
                .putBoolean("philipsLed", false).apply();
        DisplayActivity activity = start();
        // Only the ID of the saved address survives, and the room opens at ORIGIN/MR/7.
        assertEquals(KitKatWebAssets.ORIGIN + "/MR/7", shadowOf(web(activity)).getLastLoadedUrl());

        activity.onBackPressed();
        assertNull(web(activity));
        assertEquals("7", views(activity, EditText.class).get(1).getText().toString());
        find(activity, "Clear saved setup").performClick();
        assertTrue(settings().getAll().isEmpty());
        assertEquals("", views(activity, EditText.class).get(0).getText().toString());
        // Clearing resets the LED box to its checked default and hides the clear button.
        assertTrue(((CheckBox) find(activity, "Philips room-status LED")).isChecked());
        assertNull(find(activity, "Clear saved setup"));

        // With initialSetupDone saved, start stays on the setup screen, drops the key and that
        // flag, and keeps the room ID from the url.
        settings().edit().putString("url", ROOM).putString("key", "k1").putBoolean("initialSetupDone", true).apply();
        activity = start();
        assertNull(web(activity));
        assertFalse(settings().contains("key") || settings().contains("initialSetupDone"));
        assertEquals("42", views(activity, EditText.class).get(1).getText().toString());
    }

    @Test public void roomScreenInjectsSettingsAndShowsItsErrors() throws IOException {
        DisplayActivity activity = openRoom(true);
        WebView webView = web(activity);
        View loading = find(activity, "Opening meeting room…");
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The settings script has to be evaluated as the page starts, carrying the key, the app
        // version and the ReactNativeWebView bridge.
        client(activity).onPageStarted(webView, ROOM, null);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.ApiKey=\"k1\"") && script.contains("BrireRiaDisplayVersion")
                && script.contains("ReactNativeWebView"));
        client(activity).onPageFinished(webView, ROOM);
        // A "false" reply to the content check keeps the loading view. After 500 ms the check runs
        // again, and a "true" reply hides it.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        idle(Duration.ofMillis(500));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, loading.getVisibility());
        // Requests to other hosts are answered with an empty body.
        assertEquals("", read(client(activity).shouldInterceptRequest(webView, "http://cdn.example/a.js").getData()));

        activity = openRoom(true);
        // A page starting on another host counts as a redirect and replaces the room with an error
        // screen.
        client(activity).onPageStarted(web(activity), "https://elsewhere.example/", null);
        assertNotNull(find(activity, "This room redirects to another site. Check the room ID."));
        assertNotNull(find(activity, "Room settings"));
        find(activity, "Try again").performClick();
        webView = web(activity);
        client(activity).onReceivedError(webView, -2, "offline", ROOM);
        assertNotNull(find(activity, "The room could not load. Check the network or the room ID.\nRetrying automatically."));
        // After a load error, a retry 15 s later builds a fresh WebView and reloads the room.
        idle(Duration.ofSeconds(15));
        assertNotSame(webView, web(activity));
        assertEquals(ROOM, shadowOf(web(activity)).getLastLoadedUrl());

        shadowOf(web(activity)).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught TypeError: undefined is not a function", ROOM, 1, ConsoleMessage.MessageLevel.ERROR));
        // A console error, with 30 s passing, shows the KitKat start failure. After a retry, 30 s
        // with no content gives the empty-page message.
        idle(Duration.ofSeconds(30));
        assertNotNull(find(activity, "This room page could not start in the KitKat browser."));
        find(activity, "Try again").performClick();
        idle(Duration.ofSeconds(30));
        assertNotNull(find(activity, "The room page did not display any content. Check the room link and network connection."));
        activity.onBackPressed();
        assertNotNull(find(activity, "Open room"));
    }

    @Test public void sslErrorsOfferTheCertificateInstallOnKitKat() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        DisplayActivity activity = openRoom(true);
        SslCertificate certificate = new SslCertificate("vendor", "DigiCert", "2020", "2040");
        SslErrorHandler other = Shadow.newInstanceOf(SslErrorHandler.class);
        // A certificate error from an unrelated host is cancelled quietly while the room keeps
        // loading.
        client(activity).onReceivedSslError(web(activity), other,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://ads.example/x"));
        assertTrue(shadowOf(other).wasCancelCalled());
        assertNotNull(find(activity, "Opening meeting room…"));

        SslErrorHandler rest = Shadow.newInstanceOf(SslErrorHandler.class);
        client(activity).onReceivedSslError(web(activity), rest,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://rest.display.example/api"));
        assertTrue(shadowOf(rest).wasCancelCalled());
        find(activity, "Install certificate").performClick();
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyChain.createInstallIntent().getAction(), install.getAction());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/digicert_global_root_g2.cer")),
                install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        WebView failed = web(activity);
        // Returning RESULT_OK for request code 1 rebuilds the WebView and reopens the room.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertNotSame(failed, web(activity));
        assertNotNull(find(activity, "Opening meeting room…"));

        // On API 35 the same error only shows a message, with no install offer.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        activity = openRoom(true);
        client(activity).onReceivedSslError(web(activity), Shadow.newInstanceOf(SslErrorHandler.class),
                new SslError(SslError.SSL_UNTRUSTED, certificate, ROOM));
        assertNotNull(find(activity, "Android could not verify the room's HTTPS connection."));
        assertNull(find(activity, "Install certificate"));
    }

    private static boolean prompt(Activity activity, String url, String message, String value) {
        boolean[] confirmed = {false};
        JsResult.ResultReceiver receiver = result -> confirmed[0] = true;
        // JsPromptResult has no public constructor, so reflection builds one whose receiver
        // records that the activity confirmed it.
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(JsResult.ResultReceiver.class, receiver));
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        // True only when the prompt was handled and also confirmed.
        return chrome.onJsPrompt(web(activity), url, message, value, result) && confirmed[0];
    }

    /** The frame of the next connection, or null when none comes within a second. */
    private static byte[] frame(ServerSocket listener) throws IOException {
        listener.setSoTimeout(1000);
        try (Socket connection = listener.accept()) {
            // Reads until the sender closes, so each command arrives on its own connection.
            return connection.getInputStream().readAllBytes();
        } catch (SocketTimeoutException none) {
            return null;
        }
    }

    @Test public void ledPromptsSendNewKnownColoursToTheController() throws Exception {
        ServerSocket listener = new ServerSocket(5000, 50, InetAddress.getByName("127.0.0.1"));
        DisplayActivity activity = openRoom(true);
        assertTrue(prompt(activity, ROOM, LED, "success"));
        assertArrayEquals(PhilipsLed.command("green"), frame(listener));
        // A repeated "success" sends nothing, and "blue" and a prompt from another origin are
        // ignored. The next frame is therefore the one for "red".
        assertTrue(prompt(activity, ROOM, LED, "success"));
        assertTrue(prompt(activity, ROOM, LED, "blue"));
        assertTrue(prompt(activity, "https://ads.example/", LED, "yellow"));
        assertTrue(prompt(activity, ROOM, LED, "red"));
        assertArrayEquals(PhilipsLed.command("error"), frame(listener));
        // "#FFFF00" is a known colour and maps to the "warning" command.
        assertTrue(prompt(activity, ROOM, LED, "#FFFF00"));
        assertArrayEquals(PhilipsLed.command("warning"), frame(listener));
        // A prompt that is not an LED request is left unhandled.
        assertFalse(prompt(activity, ROOM, "Your name?", ""));

        // With the listener closed the send fails. The loop waits until the failed send posts back
        // to the main looper, then runs that post.
        listener.close();
        assertTrue(prompt(activity, ROOM, LED, "success"));
        for (int wait = 0; wait < 500 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        listener = new ServerSocket(5000, 50, InetAddress.getByName("127.0.0.1"));
        // After the failure the same colour is sent again, so a failed send does not count as
        // sent.
        assertTrue(prompt(activity, ROOM, LED, "success"));
        assertArrayEquals(PhilipsLed.command("green"), frame(listener));

        activity = openRoom(false);
        // With the LED setting off, no frame arrives within a second.
        assertTrue(prompt(activity, ROOM, LED, "red"));
        assertNull(frame(listener));
        listener.close();
    }

    @Test public void kitKatRoomsUseTheCompatibilityFiles() throws IOException {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        DisplayActivity activity = openRoom(true);
        WebView webView = web(activity);
        WebViewClient client = client(activity);
        // On KitKat the room WebView does not use the cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        WebResourceResponse page = client.shouldInterceptRequest(webView, ROOM);
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("<div id=\"root\"></div>"));

        String files = KitKatWebAssets.ORIGIN + "/assets/";
        String polyfills = read(activity.getAssets().open("compat/polyfills.js"));
        WebResourceResponse room = client.shouldInterceptRequest(webView, files + "room.js");
        assertEquals("application/javascript", room.getMimeType());
        String served = read(room.getData());
        // room.js is the polyfills, then an inline wrapper holding the settings, then ";\n" and
        // the bundled compat/room.js.
        assertTrue(served.startsWith(polyfills + "(function(){"));
        assertTrue(served.contains("window.ApiKey=\"k1\""));
        assertTrue(served.endsWith(";\n" + read(activity.getAssets().open("compat/room.js"))));
        assertEquals(polyfills + read(activity.getAssets().open("compat/signalr.js")),
                read(client.shouldInterceptRequest(webView, files + "signalr.js").getData()));
        assertEquals("text/css", client.shouldInterceptRequest(webView, files + "room.css").getMimeType());
        // Unlisted asset paths return null, which leaves the request to the WebView.
        assertNull(client.shouldInterceptRequest(webView, files + "unlisted.js"));

        // A different room address is taken over by the app, while the current room loads
        // normally.
        assertTrue(client.shouldOverrideUrlLoading(webView, KitKatWebAssets.ORIGIN + "/MR/43"));
        assertFalse(client.shouldOverrideUrlLoading(webView, ROOM));
    }
}
