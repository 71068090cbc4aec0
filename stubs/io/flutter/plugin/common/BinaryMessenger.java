// Stand-in for Flutter's BinaryMessenger: hands calls from the Dart side to the channel's handler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's is an interface passing encoded ByteBuffers; here the handler is called directly and
 * its Result is reported as text.
 */
public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  /** Sends a call as the Dart side does; returns what the handler did with its Result. */
  public String send(String channel, String method, Map<String, ?> arguments) {
    String[] answer = {"notImplemented"};
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler != null) {
      answer[0] = "no answer";
      handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
        public void success(Object result) {
          answer[0] = "success " + result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
          answer[0] = "error " + errorCode + " " + errorMessage;
        }

        public void notImplemented() {
          answer[0] = "notImplemented";
        }
      });
    }
    return answer[0];
  }
}
