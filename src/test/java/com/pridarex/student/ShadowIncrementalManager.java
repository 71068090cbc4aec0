/*
 * Robolectric shadow of the hidden IncrementalManager: it ignores the descriptor and always
 * answers true, which lets Device read signatures from an APK file.
 */
package com.pridarex.student;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** On JDK 17 this check fails; true sends the APK parser down its plain file-reading path. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
  @Implementation
  protected static boolean isIncrementalFileFd(java.io.FileDescriptor fd) {
    return true;
  }
}
