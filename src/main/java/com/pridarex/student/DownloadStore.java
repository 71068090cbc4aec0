/*
 * Persists the last enqueued download's id and file name in the private preferences file
 * "share_date", under the keys "downloadcomplete" and "DownLoadPath". getInstance must be called
 * once with a context before any static accessor is used, because every accessor reads the static
 * appContext, and only the constructor sets it.
 */
package com.pridarex.student;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadStore {
  private static DownloadStore instance = null;
  private static Context appContext;

  private DownloadStore(Context con) {
    appContext = con;
  }

  /**
   * Lazily creates the single instance. Later calls ignore their context argument, so appContext
   * stays the first one given.
   */
  public static DownloadStore getInstance(Context context) {
    if (instance == null) {
      instance = new DownloadStore(context);
    }

    return instance;
  }

  public static String getDownloadPath() {
    SharedPreferences sp = appContext
                               .getSharedPreferences("share_date", Context.MODE_PRIVATE);

    // Returns an empty string when no path has been saved yet.
    return sp.getString("DownLoadPath", "");
  }

  public static void saveDownloadId(long downloadId) {
    SharedPreferences sp = appContext.getSharedPreferences("share_date", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putLong("downloadcomplete", downloadId);
    // apply writes to disk in the background, but later reads in this process see the new value at
    // once.
    editor.apply();
  }

  public static void saveDownloadPath(String fileName) {
    SharedPreferences sp = appContext.getSharedPreferences("share_date", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("DownLoadPath", fileName);
    editor.apply();
  }

  public static Long getDownloadId() {

    SharedPreferences sp = appContext.getSharedPreferences("share_date", Context.MODE_PRIVATE);

    // -1 means no id has been stored yet.
    return sp.getLong("downloadcomplete", -1L);
  }
}
