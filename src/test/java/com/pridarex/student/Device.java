/*
 * Sets up a Robolectric device for MainActivity and plays the parts of the Dart side and the
 * download service. The constructor fixes storage, install permission, signatures and granted
 * permissions before the activity is built. call sends one method call and logs what the app
 * started or requested. It then fetches and completes each download that has been enqueued since
 * the last call. served and lastRequest carry over between calls, so each download and each
 * permission request is handled and logged once.
 */
package com.pridarex.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** The hosts around the app, for the start and tests: device, Dart side, download service. */
class Device {
  // One folder for the JVM: FileProvider keeps the first storage root that it sees.
  static final Path STORAGE = Paths.get("target/storage").toAbsolutePath();
  final MainActivity app;
  private final PrintStream log;
  /**
   * Index of the next shadow DownloadManager request not yet fetched. The same index is sent as
   * the download id, so the first download completes with id 0, as the tests expect.
   */
  private int served;
  /**
   * Compared by reference, so each new request object is logged once and null is never logged.
   */
  private ShadowActivity.PermissionsRequest lastRequest;

  @SuppressWarnings("deprecation")
  Device(boolean installsAllowed, String signedLike, PrintStream log, String... granted) {
    this.log = log;
    ShadowEnvironment.setExternalStorageDirectory(STORAGE);
    ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(pm).setCanRequestPackageInstalls(installsAllowed);
    // The app takes the signatures of the signedLike archive. If the archive can't be parsed,
    // getPackageArchiveInfo gives null and this line throws.
    shadowOf(pm).getInternalMutablePackageInfo("com.pridarex.student").signatures =
        pm.getPackageArchiveInfo(signedLike, PackageManager.GET_SIGNATURES).signatures;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
    app = Robolectric.buildActivity(MainActivity.class,
        pm.getLaunchIntentForPackage("com.pridarex.student")).setup().get();
  }

  // Logs what the app does; each download that it enqueues is fetched, then its end broadcast.
  String call(String channel, String method, Map<String, ?> arguments) {
    String answer = app.getFlutterEngine().getDartExecutor()
        .send("com.pridarex.student/" + channel, method, arguments);
    // Logged before the downloads, so a screen that the call itself opened appears ahead of the
    // download lines.
    report();
    ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
    for (; served < downloads.getRequestCount(); served++) {
      ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(served));
      Path file = Paths.get(request.getDestination().getPath());
      log.println("download enqueued: " + request.getUri() + " to " + file + " as "
          + request.getMimeType());
      // A failed fetch, such as a 404, is only logged; completion is still broadcast for it.
      try (InputStream in = new URL(request.getUri().toString()).openStream()) {
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        log.println("download fetched");
      } catch (Exception e) {
        log.println("download failed: " + e);
      }
      complete(served);
    }
    return answer;
  }

  void complete(long downloadId) {
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
    // Runs the queued broadcast, so the app's receiver acts before report looks for started
    // activities.
    shadowOf(Looper.getMainLooper()).idle();
    report();
  }

  private void report() {
    // Drains Robolectric's queue of started activities, so each one is logged once.
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      log.println("activity started: " + i.getAction() + " " + i.getData() + " " + i.getType()
          + " flags 0x" + Integer.toHexString(i.getFlags()));
    }
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    if (request != lastRequest) {
      lastRequest = request;
      log.println("permissions requested, code " + request.requestCode + ": "
          + String.join(" ", request.requestedPermissions));
    }
  }
}
