/*
 * Checks MainActivity's update and permission channels end to end. A loopback HTTP server serves
 * files from target, Device runs the app and writes what happens to log, and each test compares
 * that text with the expected lines. serveTarget runs once before the tests and sets url, which
 * update and the expected lines depend on.
 */
package com.pridarex.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static String url;
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();

  @BeforeClass
  public static void serveTarget() throws Exception {
    // Port 0 lets the system pick a free port, which url records.
    HttpServer host =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    host.createContext("/", exchange -> {
      // A request path maps into target, so /app.apk serves target/app.apk. Anything that is not a
      // file gets 404 with length -1, meaning no body.
      File file = new File("target", exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
      if (file.isFile()) {
        Files.copy(file.toPath(), exchange.getResponseBody());
      }
      exchange.close();
    });
    host.start();
    url = "http://127.0.0.1:" + host.getAddress().getPort() + "/";
  }

  private Device launch(boolean installsAllowed, String... granted) {
    return new Device(installsAllowed, "target/app.apk", new PrintStream(log, true), granted);
  }

  /**
   * The app answers success at once, before its download is fetched or completed.
   */
  private static void update(Device device, String apk) {
    assertEquals("success null", device.call("update", "update", Map.of("updateUrl", url + apk)));
  }

  @Test
  public void updateInstallsOnlyItsOwnDownloadSignedLikeThisApp() {
    Device device = launch(true);
    update(device, "app.apk");
    String name = DownloadStore.getDownloadPath();
    // The stored file name is examStudent, then 13 digits, then .apk, and the first download has
    // id 0.
    assertTrue(name.matches("examStudent\\d{13}\\.apk"));
    assertEquals(0L, (long) DownloadStore.getDownloadId());
    // Flags 0x1 is FLAG_GRANT_READ_URI_PERMISSION; the installer gets a FileProvider content URI,
    // not the file path.
    String installed = "download enqueued: " + url + "app.apk to " + Device.STORAGE + "/Download/"
        + name + " as application/vnd.android.package-archive\ndownload fetched\nactivity started:"
        + " android.intent.action.VIEW content://com.pridarex.student.fileprovider/download/" + name
        + " application/vnd.android.package-archive flags 0x1\n";
    assertEquals(installed, log.toString());

    // Completing an id that the app did not store starts nothing. other.apk is then fetched but
    // starts no install, and missing.apk fails to fetch.
    device.complete(7);
    update(device, "other.apk");
    update(device, "missing.apk");
    assertTrue(log.toString().matches(Pattern.quote(installed) + "download enqueued: .*other.apk.*"
        + "\ndownload fetched\ndownload enqueued: .*missing.apk.*\ndownload failed: .*\n"));
    log.reset();
    update(device, "app.apk");
    // A new update stores a new file name and installs from it again.
    assertEquals(installed.replace(name, DownloadStore.getDownloadPath()), log.toString());
  }

  @Test
  public void updateOpensInstallSettingsFirstWhenNotAllowed() {
    update(launch(false), "app.apk");
    // 0x10000000 is FLAG_ACTIVITY_NEW_TASK; the settings screen opens first and the download is
    // still enqueued after it.
    assertTrue(log.toString().startsWith("activity started: android.settings"
        + ".MANAGE_UNKNOWN_APP_SOURCES package:com.pridarex.student null flags 0x10000000\n"
        + "download enqueued: " + url));
  }

  @Test
  public void permissionRequestsJustTheMissingOnes() {
    Device device = launch(true, "android.permission.CAMERA");
    assertEquals("success null", device.call("permission", "permission", null));
    // CAMERA is already granted, so request 101 names only the two storage permissions.
    assertTrue(log.toString().endsWith("permissions requested, code 101: android.permission"
        + ".WRITE_EXTERNAL_STORAGE android.permission.READ_EXTERNAL_STORAGE\n"));

    log.reset();
    shadowOf(device.app).grantPermissions(
        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    device.call("permission", "permission", null);
    // With everything granted, no new request is made, so nothing is logged.
    assertEquals("", log.toString());
  }

  @Test
  public void otherMethodsAreNotImplementedOnBothChannels() {
    Device device = launch(true);
    assertEquals("notImplemented", device.call("update", "permission", null));
    assertEquals("notImplemented", device.call("permission", "update", null));
  }
}
