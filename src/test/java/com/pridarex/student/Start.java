/*
 * Runs the app from the command line through Device and prints to standard output. -Dgranted takes
 * a comma list of permission names without the android.permission. prefix. -DinstallsAllowed is
 * true unless it is exactly false. -Dcalls holds calls split by semicolons, each given as channel,
 * method and key=value words.
 */
package com.pridarex.student;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The start (see README): launches the app and sends the calls that -Dcalls gives. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    String[] granted = System.getProperty("granted", "").split(",");
    for (int i = 0; i < granted.length; i++) {
      granted[i] = "android.permission." + granted[i];
    }
    Device device = new Device(!"false".equals(System.getProperty("installsAllowed")),
        System.getProperty("signedLike", "target/app.apk"), System.out, granted);
    for (String call : System.getProperty("calls", "").trim().split("\\s*;\\s*")) {
      String[] words = call.split("\\s+");
      // Skips blank calls and calls without a method.
      if (words.length < 2) {
        continue;
      }
      Map<String, String> arguments = new HashMap<>();
      for (int i = 2; i < words.length; i++) {
        // Splits at the first = only, so a value may itself contain =, and every value stays a
        // String.
        String[] pair = words[i].split("=", 2);
        arguments.put(pair[0], pair[1]);
      }
      System.out.println("> " + call);
      System.out.println("answer: " + device.call(words[0], words[1], arguments));
    }
  }
}
