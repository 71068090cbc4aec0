/*
 * Bridges two Flutter method channels to native work. "update" downloads an APK through
 * DownloadManager and offers it for installation once it finishes; "permission" asks the user for
 * storage and camera permissions. On the update path, the handler calls startDownload, which
 * registers DownloadCompleteReceiver and saves the download id and file name in DownloadStore. The
 * receiver's broadcast then reaches onDownloadComplete and installDownloadedApk, which read those
 * saved values back. context is set in configureFlutterEngine, so every channel call and
 * DownloadStore use depends on that method having run first.
 */
package com.pridarex.student;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends FlutterActivity {

  public static String updateChannel = "com.pridarex.student/update";
  public static String permissionChannel = "com.pridarex.student/permission";
  private Context context;
  /**
   * URL from the most recent update call, reused by openUnknownSourcesSettings.
   */
  private String downloadUrl = "";
  /**
   * Last completion broadcast received; installDownloadedApk takes its download id from here.
   */
  private Intent downloadIntent;
  /**
   * Null until the first download registers it; onDestroy unregisters it only when set.
   */
  private DownloadCompleteReceiver downloadReceiver;

  // Opens the "install unknown apps" settings page, then starts the download anyway.
  private void openUnknownSourcesSettings() {
    // The package: URI opens the settings page directly on this app's entry. startActivity does
    // not block, so the download is enqueued while that page is still showing.
    Uri packageURI = Uri.parse("package:" + this.context.getPackageName());
    Intent intent =
        new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    startDownload(this.downloadUrl);

  }

  private void startDownload(String updateUrl) {

    // Registered once per activity, so repeated update calls share one receiver. It hears
    // completion broadcasts for every download, and installDownloadedApk filters them by id.
    if (downloadReceiver == null) {
      downloadReceiver = new DownloadCompleteReceiver();
      registerReceiver(
          downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    DownloadManager downloadManager =
        (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

    Uri uri = Uri.parse(updateUrl);
    DownloadManager.Request request = new DownloadManager.Request(uri);


    // The millisecond timestamp gives each download its own name ("examStudent", then the current
    // millis, then ".apk"), so a new download never collides with an earlier file.
    String fileName = "examStudent" + System.currentTimeMillis() + ".apk";


    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
    request.setAllowedNetworkTypes(
        DownloadManager.Request.NETWORK_MOBILE |
            DownloadManager.Request.NETWORK_WIFI);
    request.setNotificationVisibility(
        DownloadManager.Request.VISIBILITY_VISIBLE);
    request.setTitle("超级全能生");
    request.setVisibleInDownloadsUi(true);
    request.setMimeType("application/vnd.android.package-archive");
    request.allowScanningByMediaScanner();



    // enqueue returns at once with the id the completion broadcast will carry. Saving the id and
    // name lets the receiver find this file later, and each new download overwrites the previous
    // pair.
    long id = downloadManager.enqueue(request);

    DownloadStore.getInstance(context).saveDownloadId(id);
    DownloadStore.getInstance(context).saveDownloadPath(fileName);
  }

  private void requestStoragePermissions() {
    String[] permissions = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
    };

    // Collects only the permissions not yet granted, so the dialog asks for nothing already held.
    List<String> noPerms = new ArrayList<>();
    for (String permission : permissions) {
      int permState = ContextCompat.checkSelfPermission(this, permission);
      if (permState != PackageManager.PERMISSION_GRANTED) {
        noPerms.add(permission);
      }
    }

    if (noPerms.size() > 0) {

      ActivityCompat.requestPermissions(this, noPerms.toArray(new String[0]), 101);
    }
  }

  /**
   * Accepts the archive only when it parses, carries at least one signature, declares this app's
   * package name, and has a signature set equal to the installed app's. Comparing as sets makes
   * order irrelevant. A failed package lookup yields false.
   */
  @SuppressWarnings("deprecation")
  private boolean isSignedLikeThisApp(File apkFile) {
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo archive =
          pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      if (archive == null || archive.signatures == null || archive.signatures.length == 0
          || !context.getPackageName().equals(archive.packageName)) {
        return false;
      }
      PackageInfo installed =
          pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      if (installed.signatures == null) {
        return false;
      }
      return new HashSet<>(Arrays.asList(archive.signatures))
          .equals(new HashSet<>(Arrays.asList(installed.signatures)));
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private void installDownloadedApk() {
    String fileName = DownloadStore.getInstance(context).getDownloadPath();

    // Looks in the public Downloads directory under the saved name, which is where startDownload
    // told DownloadManager to write the file.
    File apkFile =
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

    // Defaults to -1 when the broadcast lacks the extra.
    long downloadId = downloadIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

    long preDownloadId = DownloadStore.getInstance(context).getDownloadId();

    Intent install = new Intent();
    install.setAction(Intent.ACTION_VIEW);

    // Only install when the finished download is the one this app enqueued
    // and the package is this app, signed with the same certificates.
    if (preDownloadId == downloadId) {
      if (apkFile.exists() && isSignedLikeThisApp(apkFile)) {

        Uri uri = null;
        // From Android N, sharing a file with another app needs a content URI from the
        // FileProvider plus a read grant; older versions accept a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri =
              FileProvider
                  .getUriForFile(
                      context,
                      "com.pridarex.student.fileprovider",
                      apkFile);

          install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          uri = Uri.fromFile(apkFile);
        }
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(install);
      }
    }

  }

  /**
   * Receives the broadcast from DownloadCompleteReceiver and keeps it in a field, because
   * installDownloadedApk reads the id from that field rather than from a parameter.
   */
  public void onDownloadComplete(Intent intent) {
    this.downloadIntent = intent;

    installDownloadedApk();
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);

    // Set before either handler is registered, since both handlers and DownloadStore rely on it.
    this.context = this;

    MethodChannel updateMethodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
        updateChannel);

    updateMethodChannel.setMethodCallHandler((call, result) -> {
      if (call.method.equals("update")) {
        String updateUrl = call.argument("updateUrl");
        this.downloadUrl = updateUrl;
        // canRequestPackageInstalls exists only from API 26. On lower versions neither branch runs
        // and the call still reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          if (!this.context.getPackageManager().canRequestPackageInstalls()) {
            openUnknownSourcesSettings();
          } else {
            startDownload(updateUrl);
          }
        }
        // Success means the request was handled, not that the download finished.
        result.success(null);
      } else {
        result.notImplemented();
      }
    });

    MethodChannel permissionMethodChannel = new MethodChannel(flutterEngine.getDartExecutor()
        .getBinaryMessenger(),
        permissionChannel);

    permissionMethodChannel.setMethodCallHandler((call, result) -> {
      if (call.method.equals("permission")) {
        requestStoragePermissions();
        // Replies right after asking, before the user answers the permission dialog.
        result.success(null);
      } else {
        result.notImplemented();
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Guarded because the receiver exists only after a download has been started.
    if (downloadReceiver != null) {
      unregisterReceiver(downloadReceiver);
    }
    super.onDestroy();
  }

  /**
   * Inner class so it can reach the activity's onDownloadComplete; the first download registers it,
   * onDestroy unregisters it.
   */
  public class DownloadCompleteReceiver extends BroadcastReceiver {
    /**
     * Forwards every completion broadcast to the enclosing activity; matching against the saved
     * download id happens in installDownloadedApk.
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
      onDownloadComplete(intent);
    }
  }
}
