// Stand-in for Flutter's generated registrant: no plugins are known.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  /**
   * Flutter's generated one adds each plugin to the engine.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
  }
}
