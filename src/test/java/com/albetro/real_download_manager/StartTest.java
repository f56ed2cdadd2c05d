/*
 * Launches the activity with a text SEND intent and checks two things on the share channel:
 * getSharedText returns the shared text, and an unknown method gets a not-implemented reply.
 */
package com.albetro.real_download_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.albetro.real_download_manager.example.Start;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void shareChannelAnswersThroughTheActivityAndUnknownMethodsAreNotImplemented() {
        Start app = Start.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://example.com/a.zip"));
        assertEquals("https://example.com/a.zip", app.call("share", "getSharedText", Map.of()).value);
        // notImplemented is a flag of its own on the reply, apart from any value or error code.
        BinaryMessenger.Reply unknown = app.call("share", "noSuchMethod", Map.of());
        assertTrue(unknown.notImplemented);
    }
}
