// Stand-in for Flutter's DartExecutor: runs no Dart, only messages.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {
  public BinaryMessenger getBinaryMessenger() {
    // Flutter's returns a separate wrapping messenger; this one returns itself.
    return this;
  }
}
