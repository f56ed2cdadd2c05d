/*
 * Stand-in for the Flutter embedding's activity base, which the Flutter engine provides on a
 * device. It creates the engine in onCreate and hands it to z, where the app attaches its channels.
 */
package j8;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

public class g_2 extends Activity {
    public a_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new a_2();
        z(flutterEngine);
    }

    public void z(a_2 flutterEngine) {
    }
}
