/*
 * Runs a full-screen meeting-room display. A settings form saves a screen key, a room ID and an
 * LED choice in private preferences, and the room page then loads in a WebView that is kept to the
 * room's origin. WebView callbacks block other origins and cleartext requests, inject the key and
 * an LED bridge script, and poll the page until content appears or a 30-second timeout swaps in an
 * error screen. One Handler holds every delayed task, so closeScreen must run before each screen
 * change to drop stale callbacks and the old WebView. On API 19 only, a corner button checks,
 * downloads and installs app releases on one background executor, while LED colours go to a second
 * executor.
 */
package io.brireria.display.kitkat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class DisplayActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the certificate installer's result from the
     * package installer's result.
     */
    private static final int INSTALL_CERTIFICATE = 1;
    private static final int INSTALL_UPDATE = 2;
    /**
     * A room that has not shown content within 30 s gets the loadTimeout error screen.
     */
    private static final int LOAD_TIMEOUT_MS = 30_000;
    private static final long RETRY_DELAY_MS = 15_000L;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so scheduled update checks run every six hours while the
     * activity is started.
     */
    private static final long UPDATE_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    private static final long FIRST_UPDATE_CHECK_MS = 15_000L;
    private static final long UPDATE_ICON_TIMEOUT_MS = 10_000L;
    /**
     * The page calls window.prompt with this exact message to report an LED colour, and onJsPrompt
     * uses it to tell those calls from real prompts.
     */
    private static final String LED_PROMPT = "BrireRiaDisplayKitKat.led";

    private SharedPreferences settings;
    private String roomUrl;
    private String screenKey;
    private boolean usePhilipsLed;
    private WebView screen;
    private TextView loading;
    /**
     * Non-null only on API 19. Every update feature, including the corner icon, depends on this
     * field being set.
     */
    private AppUpdates updates;
    /**
     * stagedRelease and stagedUpdate are set together in prepareUpdate and cleared together in
     * clearStagedUpdate. A non-null stagedUpdate means a verified download is ready to install.
     */
    private AppUpdates.Release stagedRelease;
    private File stagedUpdate;
    private ImageButton updateIcon;
    private ProgressDialog updateProgress;
    /**
     * updateBusy is true while a check or download runs on updateExecutor. installingUpdate is
     * true from a successful installer launch until its result comes back. Either one blocks a new
     * check or install.
     */
    private boolean updateBusy;
    private boolean installingUpdate;
    /**
     * Set by the first showLoadError call for the current WebView. Later errors are ignored until
     * showRoom resets it.
     */
    private boolean loadFailed;
    /**
     * Set when the page logs a JavaScript syntax, type or reference error. It only changes which
     * timeout message loadTimeout shows.
     */
    private boolean roomScriptError;
    /**
     * Scheme and host of the saved room URL. Every same-origin check compares against it, and an
     * empty value makes them all fail.
     */
    private String roomOrigin;
    /**
     * The last colour handed to the LED, compared case-insensitively so a repeated colour is not
     * sent again.
     */
    private String lastLedColor;
    private final Handler handler = new Handler();
    /**
     * A single thread, so update checks and downloads never overlap. Results are posted back to
     * the UI thread through handler.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    private final Runnable scheduledUpdateCheck = new Runnable() {
        // Reposts itself after each run, so one removeCallbacks call in onStop stops the whole
        // chain.
        @Override
        public void run() {
            checkForUpdate(false);
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };
    /**
     * A single thread, so LED commands go out in the order the page reported them.
     */
    private final ExecutorService ledExecutor = Executors.newSingleThreadExecutor();
    /**
     * The message depends on roomScriptError. A page that logged a script error gets the
     * KitKat-browser message, and any other blank page gets the link and network message.
     */
    private final Runnable loadTimeout = () -> showLoadError(roomScriptError
            ? "This room page could not start in the KitKat browser."
            : "The room page did not display any content. Check the room link and network connection.");
    /**
     * Does nothing if the room was closed or has already recovered, because a reposted retry can
     * outlive the error screen it came from.
     */
    private final Runnable retry = () -> {
        if (screen != null && loadFailed) showRoom();
    };
    /**
     * Polling step for checkRoomContent. It reads screen when it runs, so it never touches a
     * WebView that was destroyed.
     */
    private final Runnable checkContent = () -> {
        WebView current = screen;
        if (current != null) checkRoomContent(current);
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The updater is created only on API 19 exactly. On newer releases updates stays null, and
        // setUpdateContent shows no corner button.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            updates = new AppUpdates(this);
            updates.removeOldDownloads();
        }

        settings = getSharedPreferences("room", MODE_PRIVATE);
        // A stored initialSetupDone flag causes the flag and the saved key to be removed. The key
        // then fails RoomAddress.isKey, so the settings form opens.
        if (settings.getBoolean("initialSetupDone", false)) {
            settings.edit().remove("initialSetupDone").remove("key").apply();
        }
        // The URL is rebuilt from the saved room ID instead of being used as stored. An empty ID
        // gives an empty URL, which sends the user to settings.
        String savedRoomId = RoomAddress.idFromSavedUrl(settings.getString("url", ""));
        roomUrl = savedRoomId.isEmpty() ? "" : RoomAddress.forRoomId(savedRoomId);
        screenKey = settings.getString("key", "");
        usePhilipsLed = settings.getBoolean("philipsLed", true);
        // The room opens only when both a URL and a valid key are present. Otherwise the form is
        // shown with whatever values were saved.
        if (roomUrl.isEmpty() || !RoomAddress.isKey(screenKey)) showSettings();
        else showRoom();
    }

    @Override protected void onStart() {
        super.onStart();
        // The first check waits 15 s after start. After that, scheduledUpdateCheck repeats itself
        // every six hours.
        if (updates != null) handler.postDelayed(scheduledUpdateCheck, FIRST_UPDATE_CHECK_MS);
    }

    @Override protected void onStop() {
        // Stops the periodic chain while the activity is not visible. onStart posts it again.
        handler.removeCallbacks(scheduledUpdateCheck);
        super.onStop();
    }

    private void showSettings() {
        // Destroys any room WebView first, so its callbacks and pending timers cannot replace the
        // form.
        closeScreen();
        // Clearing the flags leaves immersive mode, so the system bars and keyboard work while
        // typing.
        getWindow().getDecorView().setSystemUiVisibility(0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // 20 dp in pixels. The logo box is 6 × 2 paddings, 120 × 40 dp.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xffffffff);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brireria);
        logo.setContentDescription("BrireRia");
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        layout.addView(logo, new LinearLayout.LayoutParams(padding * 6, padding * 2));

        // The key is masked like a password and pre-filled with the current key.
        EditText keyField = new EditText(this);
        keyField.setSingleLine(true);
        keyField.setHint("Screen key");
        keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keyField.setText(screenKey);
        layout.addView(keyField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        EditText roomField = new EditText(this);
        roomField.setSingleLine(true);
        roomField.setHint("Room ID (digits after /MR/)");
        roomField.setInputType(InputType.TYPE_CLASS_NUMBER);
        roomField.setText(RoomAddress.idFromSavedUrl(roomUrl));
        layout.addView(roomField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        CheckBox ledBox = new CheckBox(this);
        ledBox.setText("Philips room-status LED");
        ledBox.setChecked(usePhilipsLed);
        layout.addView(ledBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button openButton = new Button(this);
        openButton.setText("Open room");
        // Checks the key first and then the room ID, marking only the first invalid field. Nothing
        // is saved until both pass.
        openButton.setOnClickListener(view -> {
            String key = keyField.getText().toString().trim();
            String roomId = roomField.getText().toString().trim();
            if (!RoomAddress.isKey(key)) {
                keyField.setError("Enter a valid screen key");
                return;
            }
            if (!RoomAddress.isRoomId(roomId)) {
                roomField.setError("Enter the digits after /MR/");
                return;
            }
            roomUrl = RoomAddress.forRoomId(roomId);
            screenKey = key;
            usePhilipsLed = ledBox.isChecked();
            // The room URL is saved in its rebuilt form. The key and LED choice are saved
            // alongside it, and the write happens asynchronously.
            settings.edit().putString("url", roomUrl).putString("key", screenKey)
                    .putBoolean("philipsLed", usePhilipsLed).apply();
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the keyboard before the full-screen room replaces the form.
            if (input != null) input.hideSoftInputFromWindow(roomField.getWindowToken(), 0);
            showRoom();
        });
        layout.addView(openButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Offered only when something has been saved. It wipes every preference, resets the fields
        // to their defaults and rebuilds this form.
        if (!roomUrl.isEmpty() || !screenKey.isEmpty()) {
            Button clearButton = new Button(this);
            clearButton.setText("Clear saved setup");
            clearButton.setOnClickListener(view -> {
                // clear() also removes philipsLed, so the LED option goes back to its default of
                // on.
                settings.edit().clear().apply();
                roomUrl = "";
                screenKey = "";
                usePhilipsLed = true;
                showSettings();
            });
            layout.addView(clearButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(layout);
        // Goes through setUpdateContent, so the update corner stays available on the settings
        // screen too.
        setUpdateContent(scroll);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showRoom() {
        // Tears down the previous WebView and its timers. Each field reset below applies to this
        // new load only.
        closeScreen();
        roomOrigin = RoomAddress.origin(roomUrl);
        loadFailed = false;
        roomScriptError = false;
        // Non-null only on API 19 when the room origin is the one KitKatWebAssets serves. The
        // WebView callbacks then take their compatibility paths.
        final KitKatWebAssets assets = loadCompatibilityAssets();
        // Captured so the callbacks compare against the URL of this load, even if roomUrl changes
        // later.
        final String requestedRoom = roomUrl;
        WebView webView = new WebView(this);
        // screen is assigned before any callback can run. Every callback compares its view with
        // screen, which makes a destroyed WebView's late events harmless.
        screen = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setSupportMultipleWindows(false);
        // With compatibility assets active, the WebView is set not to use its cache.
        if (assets != null) webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This setting exists only from API 21. On KitKat, cleartext is instead answered empty
            // in shouldInterceptRequest.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A same-origin link returns false and loads in place, unless assets are active
                // and the link differs from the requested room, in which case it is cancelled. Any
                // other origin is always cancelled.
                if (sameRoomOrigin(url)) return assets != null && !requestedRoom.equals(url);
                // An off-origin redirect counts as an error only while the loading overlay is
                // still up. After content has appeared, such links are dropped without a message.
                if (view == screen && loading != null && loading.getVisibility() == View.VISIBLE
                        && !RoomAddress.origin(url).isEmpty()) {
                    showLoadError("This room redirects to another site. Check the room ID.");
                }
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (view != screen) return;
                // Catches redirects that shouldOverrideUrlLoading did not see. It stops the load
                // before the other site can render.
                if (!sameRoomOrigin(url)) {
                    view.stopLoading();
                    showLoadError("This room redirects to another site. Check the room ID.");
                    return;
                }
                // Without assets, the settings script is injected as early as the page starts and
                // again when it finishes. With assets, KitKatWebAssets receives the script.
                if (assets == null) injectRoomSettings(view, url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Checking loadFailed first keeps a finished error page from restarting the
                // content poll.
                if (loadFailed || !sameRoomOrigin(url)) return;
                if (assets == null) injectRoomSettings(view, url);
                checkRoomContent(view);
            }

            @Override
            public void onReceivedError(WebView view, int code, String description, String failingUrl) {
                // Only errors for room-origin URLs fail the load, and this is the one error that
                // schedules an automatic retry.
                if (view == screen && sameRoomOrigin(failingUrl)) {
                    showLoadError("The room could not load. Check the network or the room ID.", true);
                }
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The connection is always refused. The branches below only choose whether and how
                // to report it.
                handler.cancel();
                String errorOrigin = RoomAddress.origin(error.getUrl());
                // Reported only for the room origin or the REST origin named here. Errors from
                // other hosts are cancelled without a message.
                if (view == screen && (sameRoomOrigin(error.getUrl())
                        || "https://rest.display.example".equals(errorOrigin))) {
                    // On API 19, an untrusted chain shows the certificate button. Other SSL errors
                    // get a generic message with no retry.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                            && error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                        showLoadError("Android does not trust the InfoScreen certificate chain. Install the official DigiCert Global Root G2 certificate.", false, true);
                    } else {
                        showLoadError("Android could not verify the room's HTTPS connection.");
                    }
                }
            }

            // Runs on a WebView worker thread, not the UI thread, which is why the failure path
            // posts its error through handler.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Cleartext requests are answered with an empty body instead of going to the network.
                if (url.regionMatches(true, 0, "http:", 0, 5)) {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                // Returning null lets the WebView fetch the URL normally. This happens for every
                // HTTPS request when no compatibility assets are active.
                if (assets == null) return null;
                try {
                    return assets.intercept(url, requestedRoom);
                } catch (IOException error) {
                    // The posted check makes sure the error applies only if this WebView is still
                    // the current screen.
                    handler.post(() -> {
                        if (view == screen) showLoadError("The KitKat compatibility files could not be loaded.");
                    });
                    // The failed request still gets an empty response, so the page does not fall
                    // back to the network for it.
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // (?s) lets the pattern span a multi-line message. Only ERROR-level messages
                // naming one of the three error types set the flag.
                if (webView == screen && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                        && message.message().matches("(?s).*(SyntaxError|TypeError|ReferenceError).*")) {
                    roomScriptError = true;
                }
                // Returning true marks every console message as handled.
                return true;
            }

            // The page reports LED colours through window.prompt with the LED_PROMPT message.
            @Override public boolean onJsPrompt(WebView view, String url, String message,
                    String defaultValue, JsPromptResult result) {
                // Any other prompt message gets the default WebView handling.
                if (!LED_PROMPT.equals(message)) return super.onJsPrompt(view, url, message, defaultValue, result);
                // A colour is sent only when the LED option is on and both the prompting frame's
                // URL and the WebView's current URL are on the room origin.
                if (view == screen && usePhilipsLed && sameRoomOrigin(url)
                        && sameRoomOrigin(view.getUrl())) sendLedColor(defaultValue);
                // The prompt is always answered at once with an empty string, so no dialog appears
                // and the page's script does not block.
                result.confirm("");
                return true;
            }
        });

        FrameLayout layout = new FrameLayout(this);
        layout.addView(webView, MATCH_PARENT, MATCH_PARENT);
        // A white overlay covers the WebView until checkRoomContent finds content. Its visibility
        // is what several callbacks test as "still loading".
        loading = new TextView(this);
        loading.setText("Opening meeting room…");
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(0xffffffff);
        layout.addView(loading, MATCH_PARENT, MATCH_PARENT);
        setUpdateContent(layout);
        enterFullscreen();
        // The timeout is posted before loading starts, so a page that never fires any callback
        // still ends on the error screen.
        handler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
        webView.loadUrl(requestedRoom);
    }

    private void setUpdateContent(View content) {
        // Without the updater, the content is shown as is, with no corner button or hotspot.
        if (updates == null) {
            setContentView(content);
            return;
        }
        FrameLayout layout = new FrameLayout(this);
        layout.addView(content, MATCH_PARENT, MATCH_PARENT);
        ImageButton button = new ImageButton(this);
        // 48 dp rounded to pixels.
        int size = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | Gravity.RIGHT);
        button.setContentDescription(stagedRelease == null ? "App updates"
                : "Install BrireRiaDisplay " + stagedRelease.versionName);
        updateIcon = button;
        // The icon starts visible only when a downloaded update is waiting to be installed.
        button.setVisibility(stagedUpdate == null ? View.GONE : View.VISIBLE);
        button.setImageResource(android.R.drawable.stat_sys_download);
        button.setBackgroundColor(0xff2454a6);
        // Hides the icon again unless an update was staged meanwhile.
        Runnable hideIcon = () -> {
            if (stagedUpdate == null) button.setVisibility(View.GONE);
        };
        // Tapping cancels the pending hide and hides the icon unless an update is staged. It then
        // installs the staged file, or runs a check with a progress dialog.
        button.setOnClickListener(view -> {
            handler.removeCallbacks(hideIcon);
            hideIcon.run();
            if (stagedUpdate != null) installStagedUpdate();
            else checkForUpdate(true);
        });
        // Invisible corner hotspot that reveals the update icon for a short time.
        View hotspot = new View(this);
        hotspot.setContentDescription("Show app update icon");
        hotspot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Each tap restarts the 10-second window for the icon.
        hotspot.setOnClickListener(view -> {
            handler.removeCallbacks(hideIcon);
            button.setVisibility(View.VISIBLE);
            handler.postDelayed(hideIcon, UPDATE_ICON_TIMEOUT_MS);
        });
        // The hotspot goes in first, so the same-sized button added next lies above it. Taps reach
        // the hotspot only while the button is GONE.
        layout.addView(hotspot, params);
        layout.addView(button, new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | Gravity.RIGHT));
        setContentView(layout);
    }

    private void checkForUpdate(boolean userInitiated) {
        // Only one check, download or install runs at a time. A request made while one is in
        // progress is dropped without any message.
        if (updateBusy || installingUpdate) return;
        updateBusy = true;
        if (userInitiated) showUpdateProgress("Checking for updates...");
        // Read on the UI thread before the background task starts, so the worker compares against
        // a fixed snapshot.
        AppUpdates.Release knownRelease = stagedRelease;
        updateExecutor.execute(() -> {
            try {
                AppUpdates.Release release = updates.latest();
                boolean available = release.isNewerThan(updates.installedVersion());
                // The release counts as changed when nothing is staged, or when its version code
                // or SHA-256 differs from the staged one.
                boolean releaseChanged = knownRelease == null
                        || knownRelease.versionCode != release.versionCode
                        || !knownRelease.sha256.equals(release.sha256);
                // A scheduled check that finds a different release throws away the old staged file
                // and hides its icon. This cleanup is posted to the UI thread, where those fields
                // are owned.
                if (!userInitiated && releaseChanged && knownRelease != null) {
                    handler.post(() -> {
                        clearStagedUpdate();
                        updateIcon.setContentDescription("App updates");
                        updateIcon.setVisibility(View.GONE);
                    });
                }
                // A scheduled check downloads a newer, changed release at once on this worker. It
                // returns here because prepareUpdate clears updateBusy itself once the download
                // settles.
                if (!userInitiated && available && releaseChanged) {
                    prepareUpdate(release, false);
                    return;
                }
                // Every other outcome, including a scheduled check with nothing new, clears
                // updateBusy on the UI thread. Only user-started checks show a dialog.
                handler.post(() -> {
                    updateBusy = false;
                    if (userInitiated) {
                        dismissUpdateProgress();
                        // No dialog is built for an activity that is closing.
                        if (isFinishing() || isDestroyed()) return;
                        Builder dialog = new Builder(this).setTitle("App update");
                        if (available) {
                            dialog.setMessage("BrireRiaDisplay KitKat " + release.versionName
                                            + " is available.")
                                    .setPositiveButton("Download and install",
                                            (ignored, which) -> downloadUpdate(release))
                                    .setNegativeButton(android.R.string.cancel, null);
                        } else {
                            dialog.setMessage("BrireRiaDisplay is up to date.")
                                    .setPositiveButton(android.R.string.ok, null);
                        }
                        dialog.show();
                    }
                });
            } catch (IOException | PackageManager.NameNotFoundException error) {
                // A failed check is shown only if the user started it. A scheduled failure just
                // frees the busy flag.
                finishUpdateCheck(userInitiated,
                        "Could not check for updates. Check the connection and try again.");
            }
        });
    }

    private void downloadUpdate(AppUpdates.Release release) {
        if (updateBusy || installingUpdate) return;
        updateBusy = true;
        showUpdateProgress("Downloading and checking the update...");
        // Runs on the same single worker as checks, and updateBusy stays true until prepareUpdate
        // posts back.
        updateExecutor.execute(() -> prepareUpdate(release, true));
    }

    /**
     * Called on updateExecutor. The download and its checks happen here, and all field changes are
     * posted to the UI thread.
     */
    private void prepareUpdate(AppUpdates.Release release, boolean userInitiated) {
        try {
            File download = updates.download(release);
            handler.post(() -> {
                updateBusy = false;
                if (userInitiated) dismissUpdateProgress();
                // A file that finishes after the activity began closing is deleted instead of
                // staged.
                if (isFinishing() || isDestroyed()) {
                    download.delete();
                    return;
                }
                // Removes any older staged file before the new one takes its place, so only one
                // download is kept.
                clearStagedUpdate();
                stagedUpdate = download;
                stagedRelease = release;
                updateIcon.setContentDescription("Install BrireRiaDisplay " + release.versionName);
                updateIcon.setVisibility(View.VISIBLE);
                // A user-started download goes straight to the installer. A scheduled one only
                // reveals the icon.
                if (userInitiated) installStagedUpdate();
            });
        } catch (AppUpdates.UpdateFailure failure) {
            finishUpdateCheck(userInitiated, failure.getMessage());
        } catch (SSLException error) {
            finishUpdateCheck(userInitiated, "Could not verify the secure connection to updates.display.example.");
        } catch (IOException error) {
            finishUpdateCheck(userInitiated,
                    "The download was interrupted. Check the connection and try again.");
        } catch (PackageManager.NameNotFoundException error) {
            finishUpdateCheck(userInitiated,
                    "Android could not identify the installed BrireRiaDisplay app.");
        }
    }

    /**
     * Always clears updateBusy. The error dialog appears only when the user asked for the check.
     */
    private void finishUpdateCheck(boolean userInitiated, String message) {
        handler.post(() -> {
            updateBusy = false;
            if (userInitiated) updateError(message);
        });
    }

    private void installStagedUpdate() {
        // Needs a staged file and no other update work in progress.
        if (installingUpdate || updateBusy || stagedUpdate == null) return;
        try {
            startActivityForResult(AppUpdates.installer(stagedUpdate), INSTALL_UPDATE);
            // Set only after the installer activity starts. If the launch throws, the flag stays
            // false and another install can be tried.
            installingUpdate = true;
        } catch (ActivityNotFoundException error) {
            updateError("The Android installer is unavailable.");
        }
    }

    private void showUpdateProgress(String message) {
        updateProgress = new ProgressDialog(this);
        updateProgress.setMessage(message);
        // The dialog cannot be dismissed by the user. It closes only through
        // dismissUpdateProgress.
        updateProgress.setCancelable(false);
        updateProgress.show();
    }

    /**
     * Safe to call repeatedly. After the first call the field is null and the call returns early.
     */
    private void dismissUpdateProgress() {
        if (updateProgress == null) return;
        updateProgress.dismiss();
        updateProgress = null;
    }

    private void updateError(String message) {
        dismissUpdateProgress();
        // The progress dialog is still dismissed, but no new dialog is shown on a closing
        // activity.
        if (isFinishing() || isDestroyed()) return;
        new Builder(this).setTitle("App update").setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Deletes the file and forgets the release together, so the two fields never disagree.
     */
    private void clearStagedUpdate() {
        if (stagedUpdate == null) return;
        stagedUpdate.delete();
        stagedUpdate = null;
        stagedRelease = null;
    }

    private KitKatWebAssets loadCompatibilityAssets() {
        // Compatibility assets apply only on API 19 and only to the origin that KitKatWebAssets
        // serves.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT
                || !KitKatWebAssets.ORIGIN.equals(roomOrigin)) return null;
        try {
            // The trailing ";\n" ends the settings expression, so script text that follows it
            // starts a new statement.
            return new KitKatWebAssets(getAssets(), roomSettingsScript() + ";\n");
        } catch (IOException error) {
            // Missing bundled assets become an unchecked exception, which propagates out of
            // showRoom.
            throw new IllegalStateException("Missing KitKat compatibility assets", error);
        }
    }

    private void checkRoomContent(WebView view) {
        // Polling stops once another WebView has replaced this one, the load has failed, or the
        // overlay is gone.
        if (view != screen || loadFailed || loading == null
                || loading.getVisibility() != View.VISIBLE) return;
        // The script checks the #root element, or the body if there is none, for non-blank text or
        // any image, canvas, video or SVG. It returns a boolean.
        view.evaluateJavascript(
                "(function(){var root=document.getElementById('root')||document.body;"
                        + "return !!(root&&(String(root.innerText||root.textContent||'').trim()"
                        + "||root.querySelector('img,canvas,video,svg')));})()",
                value -> {
                    // The result arrives later as a JSON string, so the current screen and failure
                    // state are checked again.
                    if (view != screen || loadFailed) return;
                    // Removing before reposting keeps at most one pending poll.
                    handler.removeCallbacks(checkContent);
                    if ("true".equals(value)) {
                        handler.removeCallbacks(loadTimeout);
                        loading.setVisibility(View.GONE);
                    } else {
                        // Example: a blank page is checked again every 500 ms, about 60 times,
                        // until loadTimeout ends it after 30 s.
                        handler.postDelayed(checkContent, 500);
                    }
                });
    }

    private boolean sameRoomOrigin(String url) {
        // Returns false for a null URL or an empty room origin. Otherwise it compares the URL's
        // scheme and host exactly.
        return url != null && !roomOrigin.isEmpty() && roomOrigin.equals(RoomAddress.origin(url));
    }

    private void injectRoomSettings(WebView view, String url) {
        // Injects only into the current WebView and only while it shows the room origin.
        if (view != screen || !sameRoomOrigin(url)) return;
        view.evaluateJavascript(roomSettingsScript(), null);
    }

    private String roomSettingsScript() {
        // Runs only in the top frame and only when the page's origin matches the quoted room
        // origin. JSONObject.quote makes the key, version and prompt text into valid JavaScript
        // string literals.
        return "(function(){if(window!==window.top||window.location.protocol+'//'+window.location.host!=="
                + JSONObject.quote(roomOrigin)
                + ")return;window.ApiKey=" + JSONObject.quote(screenKey)
                + ";window.BrireRiaDisplayVersion=" + JSONObject.quote(BuildConfig.VERSION_NAME)
                + ";window.ReactNativeWebView={postMessage:function(value){window.prompt("
                + JSONObject.quote(LED_PROMPT) + ",String(value));}};})()";
    }

    private void sendLedColor(String color) {
        byte[] command = PhilipsLed.command(color);
        // A null command means the colour was not recognised. A colour equal to the last one,
        // ignoring case, is skipped.
        if (command == null || color.equalsIgnoreCase(lastLedColor)) return;
        // Recorded before sending, so a repeat that arrives during the send is skipped too.
        lastLedColor = color;
        ledExecutor.execute(() -> {
            if (!PhilipsLed.send(command)) {
                handler.post(() -> {
                    // After a failed send, the record is reset only if no newer colour came in.
                    // Example: "red" fails and is still the last colour, so it becomes null and
                    // the next "red" is sent again. If "green" arrived in the meantime, "green"
                    // stays.
                    if (color.equalsIgnoreCase(lastLedColor)) lastLedColor = null;
                });
            }
        });
    }

    private void showLoadError(String message) {
        showLoadError(message, false);
    }

    private void showLoadError(String message, boolean retry) {
        showLoadError(message, retry, false);
    }

    private void showLoadError(String message, boolean retry, boolean showCertificate) {
        // Only the first error for a load takes effect. A closed screen shows nothing.
        if (loadFailed || screen == null) return;
        loadFailed = true;
        // Both timers are cancelled, so neither the timeout nor a content poll can replace this
        // error screen.
        handler.removeCallbacks(loadTimeout);
        handler.removeCallbacks(checkContent);
        // The WebView is stopped and left out of the layout but not destroyed. screen stays set,
        // so retry and onBackPressed still treat the room as open.
        screen.stopLoading();
        // Leaves immersive mode, so the error buttons and system bars are reachable.
        getWindow().getDecorView().setSystemUiVisibility(0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(retry ? message + "\nRetrying automatically." : message);
        layout.addView(text, MATCH_PARENT, WRAP_CONTENT);
        if (showCertificate) {
            Button certificate = new Button(this);
            certificate.setText("Install certificate");
            certificate.setOnClickListener(v -> installInfoScreenCertificate());
            layout.addView(certificate, WRAP_CONTENT, WRAP_CONTENT);
        }
        Button tryAgain = new Button(this);
        tryAgain.setText("Try again");
        // Try again rebuilds the room from scratch through showRoom.
        tryAgain.setOnClickListener(v -> showRoom());
        layout.addView(tryAgain, WRAP_CONTENT, WRAP_CONTENT);
        Button settingsButton = new Button(this);
        settingsButton.setText("Room settings");
        settingsButton.setOnClickListener(v -> showSettings());
        layout.addView(settingsButton, WRAP_CONTENT, WRAP_CONTENT);

        setUpdateContent(layout);
        // Only network errors on the room origin pass retry as true. The retry runnable then
        // reloads after 15 s if the room is still failed.
        if (retry) handler.postDelayed(this.retry, RETRY_DELAY_MS);
    }

    private void installInfoScreenCertificate() {
        // The bundled root certificate is parsed as X.509 and passed to Android's KeyChain
        // installer in DER form.
        try (InputStream input = getResources().openRawResource(R.raw.digicert_global_root_g2)) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            byte[] certificate = factory.generateCertificate(input).getEncoded();
            Intent install = KeyChain.createInstallIntent();
            install.putExtra(KeyChain.EXTRA_NAME, "DigiCert Global Root G2");
            install.putExtra(KeyChain.EXTRA_CERTIFICATE, certificate);
            startActivityForResult(install, INSTALL_CERTIFICATE);
        } catch (IOException | CertificateException | ActivityNotFoundException error) {
            Toast.makeText(this, "Install DigiCert Global Root G2 in Android Security settings.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any installer result ends the install state, whatever the outcome, so a later install
        // can start.
        if (request == INSTALL_UPDATE) installingUpdate = false;
        // After a successful certificate install, a failed room load is retried at once.
        if (request == INSTALL_CERTIFICATE && result == RESULT_OK && screen != null && loadFailed) showRoom();
    }

    private void closeScreen() {
        // Every pending room timer is cancelled, so none of them can act on the next screen.
        handler.removeCallbacks(retry);
        handler.removeCallbacks(loadTimeout);
        handler.removeCallbacks(checkContent);
        loading = null;
        // Cleared so the next page's first colour is sent even if it matches the last one.
        lastLedColor = null;
        WebView current = screen;
        if (current == null) return;
        screen = null;
        // The WebView is detached from its parent before destroy() is called.
        if (current.getParent() instanceof ViewGroup) ((ViewGroup) current.getParent()).removeView(current);
        current.stopLoading();
        current.destroy();
    }

    private void enterFullscreen() {
        // Sticky immersive mode hides the status and navigation bars. They come back only briefly
        // after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive mode is applied again when focus returns, such as after a dialog closes, but
        // only while a room is open and not in its error state.
        if (focused && screen != null && !loadFailed) enterFullscreen();
    }

    @Override public void onBackPressed() {
        // While a room WebView exists, Back goes to settings instead of closing the activity.
        if (screen != null) showSettings();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        closeScreen();
        // shutdownNow interrupts any LED send or update download that is still running.
        ledExecutor.shutdownNow();
        updateExecutor.shutdownNow();
        // A staged file is kept while the installer is running. Otherwise it is deleted.
        if (!installingUpdate) clearStagedUpdate();
        dismissUpdateProgress();
        super.onDestroy();
    }
}
