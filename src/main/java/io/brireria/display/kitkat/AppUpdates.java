/*
 * Checks a fixed HTTPS channel for a newer build of the installed app, downloads it, and checks it
 * before handing it to the system installer. latest() fetches a small JSON manifest and parses it
 * into a Release. download() then fetches the APK named after that release into a temp file in the
 * app's files directory. It compares the file's SHA-256 with the manifest, and its package name
 * and version with the installed package, and deletes the file if any step throws. Every request
 * goes through open(), which reuses one lazily built Conscrypt socket factory and rejects any
 * status other than 200.
 */
package io.brireria.display.kitkat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates {
  /**
   * Every request URL is this prefix plus a file name, so the manifest and APK names must be paths
   * relative to it.
   */
  static final String CHANNEL = "https://vendor.example/downloads/meeting-room-displays/";
  private static final String MANIFEST = "kitkat-latest.json";
  private static final int MAX_MANIFEST_BYTES = 4096;
  /**
   * 32 MiB, that is 33,554,432 bytes, checked against both the declared Content-Length and the
   * running byte count.
   */
  private static final int MAX_APK_BYTES = 32 * 1024 * 1024;
  private final Context context;
  /**
   * Built on first use by updateTls() and reused by later connections.
   */
  private SSLSocketFactory updateTls;

  /**
   * Keeps the application context rather than the one passed in, so an Activity passed here is not
   * held.
   */
  AppUpdates(Context application) { context = application.getApplicationContext(); }

  int installedVersion() throws PackageManager.NameNotFoundException {
    return installedPackage(0).versionCode;
  }

  Release latest() throws IOException {
    HttpsURLConnection connection = open(MANIFEST);
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      for (int read; (read = input.read(buffer)) != -1; ) {
        // Checked before each write, so the manifest never buffers more than MAX_MANIFEST_BYTES.
        if (output.size() + read > MAX_MANIFEST_BYTES)
          throw new IOException("Update manifest is too large");
        output.write(buffer, 0, read);
      }
      // Bytes are decoded only after the whole body is collected, so a multibyte UTF-8 character
      // split across two reads stays intact.
      return Release.parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
    }
  }

  File download(Release release) throws IOException, PackageManager.NameNotFoundException {
    File update;
    try {
      // The random name keeps the prefix and suffix that removeOldDownloads() matches when it
      // clears leftover files.
      update = File.createTempFile("vendor-update-", ".apk", context.getFilesDir());
    } catch (IOException e) {
      throw new UpdateFailure("Could not create the update file. Check available storage.", e);
    }
    // Stays false until every check passes; the finally block deletes the file whenever an
    // exception leaves it false.
    boolean retained = false;
    try {
      // One retry after a transient network failure.
      for (int attempt = 0; ; attempt++)
        try {
          // Each attempt rewrites the file from the start, because writeVerifiedApk opens a new
          // FileOutputStream, which truncates it.
          fetchApk(release, update);
          break;
        }
        catch (SocketTimeoutException | SocketException | EOFException | ProtocolException retry) {
          // On attempt 0 the exception is swallowed and the loop runs again; on attempt 1 it is
          // rethrown. An UpdateFailure such as a bad checksum is not in this list, so it is never
          // retried.
          if (attempt == 1) throw retry;
        }
      verifyPackage(release, update);
      // The file sits in the app's private directory, so it is made readable by all users for the
      // installer's process to open it.
      if (!update.setReadable(true, false))
        throw new UpdateFailure(
            "Could not make the update file readable by the Android installer.");
      retained = true;
      return update;
    } finally {
      if (!retained) update.delete();
    }
  }

  private void fetchApk(Release release, File update) throws IOException {
    HttpsURLConnection connection = open(release.apkName());
    try (InputStream input = connection.getInputStream()) {
      // getContentLength() gives -1 when the server sends no length, which switches off the length
      // comparison in writeVerifiedApk.
      writeVerifiedApk(release, update, input, connection.getContentLength());
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Runs the same checksum and package checks on an APK from another stream; -1 skips the length
   * check, and the caller keeps ownership of the stream.
   */
  void verifyDownload(Release release, File update, InputStream apk)
      throws IOException, PackageManager.NameNotFoundException {
    writeVerifiedApk(release, update, apk, -1);
    verifyPackage(release, update);
  }

  private void writeVerifiedApk(
      Release release, File update, InputStream apk, int expectedBytes) throws IOException {
    // Rejects an oversized download by its declared length before any byte is written.
    if (expectedBytes > MAX_APK_BYTES) throw new UpdateFailure("The update APK exceeds the supported size.");
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("Android requires SHA-256 support", e);
    }
    int transferred = 0;
    FileOutputStream output;
    try {
      output = new FileOutputStream(update);
    } catch (IOException e) {
      throw new UpdateFailure("Could not open the update file. Check available storage.", e);
    }
    try (FileOutputStream file = output) {
      byte[] buffer = new byte[8192];
      for (int read; (read = apk.read(buffer)) != -1; ) {
        transferred += read;
        // The count is checked before the chunk is written, so the file never holds more than
        // MAX_APK_BYTES.
        if (transferred > MAX_APK_BYTES) throw new UpdateFailure("The update APK exceeds the supported size.");
        try {
          // Only write failures become storage errors; read failures from the stream pass through
          // unchanged, so socket errors stay retryable in download().
          file.write(buffer, 0, read);
        } catch (IOException e) {
          throw new UpdateFailure("Could not save the update file. Check available storage.", e);
        }
        digest.update(buffer, 0, read);
      }
    }
    // For example, a Content-Length of 1000 with only 600 bytes received throws EOFException,
    // which download() treats as retryable.
    if (expectedBytes >= 0 && transferred != expectedBytes) throw new EOFException("The update download ended before the full file arrived.");
    // hex() yields lowercase digits, which matches the lowercase-only pattern that Release.parse
    // enforces.
    if (!release.sha256.equals(hex(digest.digest())))
      throw new UpdateFailure("Update checksum differs");
  }

  private void verifyPackage(Release release, File update)
      throws UpdateFailure, PackageManager.NameNotFoundException {
    PackageInfo installed = installedPackage(0);
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and the
    // check below treats that as a mismatch.
    PackageInfo downloaded =
        context.getPackageManager().getPackageArchiveInfo(update.getAbsolutePath(), 0);
    // Requires the same package name, a release newer than the installed build, and an APK whose
    // code and name equal the manifest's. With 13 installed, a release with code 13 is rejected.
    if (downloaded == null
        || !installed.packageName.equals(downloaded.packageName)
        || !release.isNewerThan(installed.versionCode)
        || release.versionCode != downloaded.versionCode
        || !release.versionName.equals(downloaded.versionName))
      throw new UpdateFailure("The downloaded APK does not match the app and version being updated.");
  }

  static Intent installer(File update) {
    Intent intent =
        new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.fromFile(update));
    // Asks the installer to report its result to the caller when the intent is started for a
    // result.
    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
    return intent;
  }

  /**
   * Deletes update APKs older than 24 h. Newer files are kept.
   */
  void removeOldDownloads() {
    File[] files = context.getFilesDir().listFiles();
    // listFiles() returns null when the directory cannot be listed.
    if (files == null) return;
    // 24*60*60*1000 is 86,400,000 ms. lastModified() returns 0 when it cannot be read, so such a
    // file counts as old.
    for (File file : files)
      if (file.getName().startsWith("vendor-update-")
          && file.getName().endsWith(".apk")
          && System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60 * 1000L) file.delete();
  }

  private PackageInfo installedPackage(int flags) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
  }

  private HttpsURLConnection open(String file) throws IOException {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(CHANNEL + file).openConnection();
    connection.setSSLSocketFactory(updateTls());
    // A redirect is returned as its 3xx status and then rejected below, so content comes only from
    // the channel host.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    // Asks for the APK uncompressed, so the bytes counted in writeVerifiedApk correspond to the
    // Content-Length.
    if (!MANIFEST.equals(file)) connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setConnectTimeout(15_000);
    // Timeouts in milliseconds: 20 s for the small manifest and 45 s between reads of the APK.
    connection.setReadTimeout(MANIFEST.equals(file) ? 20_000 : 45_000);
    try {
      // getResponseCode() connects and sends the request, so connection and TLS errors surface
      // here.
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK)
        throw new UpdateFailure("Update server returned HTTP " + status);
      return connection;
    } catch (IOException e) {
      // The caller never receives the connection on failure, so it is released here.
      connection.disconnect();
      throw e;
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte item : bytes) {
      // The mask drops sign extension: byte -1 gives 15 and 15, so "ff". 0x3A gives "3a".
      value.append(Character.forDigit((item >>> 4) & 15, 16));
      value.append(Character.forDigit(item & 15, 16));
    }
    return value.toString();
  }

  private SSLSocketFactory updateTls() throws IOException {
    if (updateTls == null)
      try {
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        // Null arguments use the default key managers, trust managers and random source.
        context.init(null, null, null);
        updateTls = context.getSocketFactory();
      } catch (GeneralSecurityException | LinkageError e) {
        throw new IOException("Cannot initialize secure update connection", e);
      }
    return updateTls;
  }

  static final class Release {
    final int versionCode;
    final String versionName;
    final String sha256;
    private Release(int code, String name, String sha) {
      versionCode = code;
      versionName = name;
      sha256 = sha;
    }
    String apkName() { return "VendorDisplay-KitKat-" + versionName + "-release.apk"; }
    /**
     * get() and getString() throw JSONException for a missing key, so an absent field is reported
     * as an invalid manifest.
     */
    static Release parse(String value) throws IOException {
      try {
        JSONObject metadata = new JSONObject(value);
        Object code = metadata.get("versionCode");
        String name = metadata.getString("versionName");
        String sha = metadata.getString("sha256");
        // versionCode must arrive as a JSON integer; 13.0 or "13" parse as Double or String and
        // are rejected.
        if (!(code instanceof Integer)
            || (Integer) code <= 0
            || !name.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
            || !sha.matches("[0-9a-f]{64}")) throw new IOException("Invalid version information");
        return new Release((Integer) code, name, sha);
      } catch (JSONException e) {
        throw new IOException("Invalid update manifest", e);
      }
    }
    boolean isNewerThan(int installed) { return versionCode > installed; }
  }

  /**
   * An IOException subtype outside download()'s retry list, so it ends the update at once with a
   * message for the user.
   */
  static final class UpdateFailure extends IOException {
    UpdateFailure(String message) { super(message); }
    UpdateFailure(String message, IOException cause) { super(message, cause); }
  }
}
