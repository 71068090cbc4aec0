// Stand-in for Flutter's FlutterActivity: on create, hands a new engine to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Flutter's activity gets its engine through a delegate; this one builds it directly.
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
  }
}
