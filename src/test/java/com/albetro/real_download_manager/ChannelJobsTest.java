/*
 * Robolectric tests of the app's Dart-facing channels, each driven through Start. Start launches
 * MainActivity, sends method calls with call or step, plays the device with step lines, and the
 * tests assert on replies and on the report lines step returns. JUnit creates a new instance per
 * test, so the field launches a fresh app for every test; a test that needs a launch intent calls
 * Start.launch itself. Many checks compare whole step output lists, so report order matters: lines
 * produced while a call is waited for come before its "reply:" line, and the step's own settle
 * adds any lines after it.
 */
package com.albetro.real_download_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.speech.SpeechRecognizer;

import com.albetro.real_download_manager.example.Start;

import io.flutter.plugin.common.BinaryMessenger.Reply;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own launched app.
     */
    private final Start app = Start.launch();

    /**
     * Returns the reply's value after asserting the call finished, was implemented and had no
     * error code; the reply text is the failure message.
     */
    private Object value(String channel, String method, Object arguments) {
        Reply reply = app.call(channel, method, arguments);
        assertTrue(reply + "", reply.done && reply.errorCode == null && !reply.notImplemented);
        return reply.value;
    }

    @Test
    public void shareTakesSubjectWhenTextIsAbsentIgnoresBlankTextAndHandsEachValueOnce() throws Exception {
        // Launched with only a subject and the update flag, so getSharedText falls back to the
        // subject.
        Start launched = Start.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "subject only").putExtra("rdm_open_update", true));
        assertEquals("subject only", launched.call("share", "getSharedText", null).value);
        // Asking again gives null: the shared text is handed out once.
        assertNull(launched.call("share", "getSharedText", null).value);
        assertEquals(true, launched.call("share", "getOpenUpdateRequest", null).value);
        // The update request likewise reads true once, then false.
        assertEquals(false, launched.call("share", "getOpenUpdateRequest", null).value);
        // A new SEND intent whose text is only spaces sends nothing to Dart, so the step reports
        // nothing.
        assertEquals(List.of(), launched.step("intent {\"action\": \"android.intent.action.SEND\", \"type\": "
            + "\"text/plain\", \"extras\": {\"android.intent.extra.TEXT\": \"  \"}}"));
        // A MAIN intent carrying rdm_open_update pushes openUpdate to Dart at once instead of
        // waiting to be asked.
        assertEquals(List.of("to dart: real_download_manager/share openUpdate null"),
            launched.step("intent {\"action\": \"android.intent.action.MAIN\", \"extras\": {\"rdm_open_update\": true}}"));
    }

    @Test
    public void audioNotificationActionsReachDartAndHideRemovesIt() throws Exception {
        // Without the notification permission the call answers false and shows nothing.
        assertEquals(false, value("audio", "showAudioNotification", Map.of("title", "Song", "playing", true)));
        app.step("grant android.permission.POST_NOTIFICATIONS");
        assertEquals(true, value("audio", "showAudioNotification", Map.of("title", "Song", "playing", true)));
        // With playing true, the action at index 1 is titled Pause.
        assertEquals("Pause", app.notifications().getActiveNotifications()[0].getNotification().actions[1].title);
        // Pressing action index 2 of notification 3910 sends audioAction next to Dart.
        assertTrue(app.step("press 3910 2").contains("to dart: real_download_manager/audio audioAction next"));
        // Hiding removes notification 3910, which the report shows as cancelled.
        assertTrue(app.step("call audio hideAudioNotification").contains("notification 3910 cancelled"));
    }

    @Test
    public void networkAnswersFromTheDeviceStateAndLocationIsAskedWhenNotGranted() throws Exception {
        app.step("network wifi HomeNet");
        assertEquals("wifi", value("network", "networkType", null));
        // The SSID comes back wrapped in quotes, as WifiInfo reports it.
        assertEquals("\"HomeNet\"", value("network", "currentSsid", null));
        assertEquals(true, value("network", "isWifiConnected", null));
        app.step("network mobile");
        assertEquals("mobile", value("network", "networkType", null));
        // After switching to mobile there is no SSID, because the network step replaces the
        // WifiInfo with an empty one.
        assertNull(value("network", "currentSsid", null));
        assertEquals(false, value("network", "isWifiConnected", null));
        app.step("network none");
        assertEquals("none", value("network", "networkType", null));
        // Without a grant the call answers false and asks for the permission with request code
        // 4721.
        assertEquals(false, value("network", "requestLocationPermission", null));
        assertEquals(4721, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        app.step("permission grant");
        // The permission step granted what was asked, so the same call now answers true.
        assertEquals(true, value("network", "requestLocationPermission", null));
    }

    @Test
    public void speechNeedsAServiceAndTheMicrophoneThenPushesResultsAndKeepsListening() throws Exception {
        // No recognition service is registered yet.
        assertEquals(false, value("speech", "available", null));
        app.step("recognizer on");
        assertEquals(true, value("speech", "available", null));
        // The first start asks for a permission with request code 4722 and answers false.
        assertEquals(false, value("speech", "start", Map.of("language", "de-DE")));
        assertEquals(4722, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        app.step("permission grant");
        assertEquals(true, value("speech", "start", Map.of("language", "de-DE")));
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The language argument reaches the recognizer intent's language extra.
        assertEquals("de-DE", shadowOf(first).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        // A partial result is pushed with final=false; its text is the rest of the step line.
        assertEquals(List.of("to dart: real_download_manager/speech speechResult {text=hal, final=false}"),
            app.step("speech partial hal"));
        assertEquals(List.of("to dart: real_download_manager/speech speechResult {text=hallo welt, final=true}"),
            app.step("speech final hallo welt"));
        // 400 ms after a final result a new recognizer exists, so listening goes on after each
        // result.
        app.step("wait 400");
        SpeechRecognizer restarted = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(first != restarted);
        // After error 7 and then stop, another 400 ms brings no new recognizer and the activity's
        // recognizer is cleared.
        app.step("speech error 7");
        assertEquals(true, value("speech", "stop", null));
        app.step("wait 400");
        assertTrue(restarted == ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNull(app.activity.speechRecognizer);
        assertEquals(true, value("speech", "start", Map.of("language", "de-DE")));
        // Pausing, stopping and destroying the activity ends listening and drops the recognizer.
        app.controller.pause().stop().destroy();
        assertFalse(app.activity.listening);
        assertNull(app.activity.speechRecognizer);
    }

    @Test
    public void downloadServiceRunsWithItsLabelAndResumesOnBootOnlyWhenAskedTo() throws Exception {
        // The label reaches the service's notification, id 4714 on the downloads_in_progress
        // channel.
        List<String> started = app.step("call download_service startService {\"label\": \"2 running\"}");
        assertTrue(started.contains("service started: DownloadService"));
        assertTrue(started.contains("notification 4714 posted: [downloads_in_progress] Real Download Manager / 2 running"));
        assertTrue(app.step("call download_service stopService").contains("service stopped: DownloadService"));
        // A boot broadcast does nothing until setBootResume enables it.
        assertEquals(List.of(), app.step("broadcast {\"action\": \"android.intent.action.BOOT_COMPLETED\"}"));
        value("download_service", "setBootResume", Map.of("enabled", true));
        List<String> boot = app.step("broadcast {\"action\": \"android.intent.action.BOOT_COMPLETED\"}");
        assertTrue(boot.contains("service started: DownloadService"));
        // With boot resume on, booting starts the service and launches MainActivity.
        assertTrue(boot.contains("activity started: action=null data=null type=null component=.MainActivity"));
    }

    @Test
    public void pipNeedsTheFeatureKeepsGivenAspectsAndPushesTheModeChange() throws Exception {
        // Without the picture-in-picture feature both calls answer false.
        assertEquals(false, value("pip", "isSupported", null));
        assertEquals(false, value("pip", "enterPip", null));
        app.step("pip on");
        // Only aspectWidth is given, so aspectHeight stays 9.
        assertEquals(true, value("pip", "setAutoPip", Map.of("enabled", true, "aspectWidth", 4)));
        assertEquals(4, app.activity.aspectWidth);
        assertEquals(9, app.activity.aspectHeight);
        assertTrue(app.activity.autoPipEnabled);
        // Entering pushes onPipModeChanged true before the reply line, since settle dispatches the
        // mode change while call waits.
        assertEquals(List.of("to dart: real_download_manager/pip onPipModeChanged true", "reply: value true"),
            app.step("call pip enterPip {}"));
        // enterPip without an aspect sets the width to 16.
        assertEquals(16, app.activity.aspectWidth);
    }

    @Test
    public void pipIsEnteredOnLeavingOnlyWhenSetAutoPipEnabledIt() throws Exception {
        app.step("pip on");
        app.step("call pip setAutoPip {\"enabled\": false}");
        // With auto PiP off, leaving reports nothing.
        assertEquals(List.of(), app.step("leave"));
        app.step("call pip setAutoPip {\"enabled\": true, \"aspectWidth\": 4, \"aspectHeight\": 3}");
        // With it on and the feature present, leaving enters PiP and the change reaches Dart.
        assertEquals(List.of("to dart: real_download_manager/pip onPipModeChanged true"), app.step("leave"));
    }

    @Test
    public void appReportsBatteryVersionAndOpensOnlyHttpsLinks() throws Exception {
        // No battery broadcast has been sent yet, so batteryState is null.
        assertNull(value("app", "batteryState", null));
        app.step("battery 1 3 5");
        // Level 1 of scale 3 comes back as 33 percent, and status 5 as charging.
        assertEquals(Map.of("levelPct", 33, "charging", true), value("app", "batteryState", null));
        // versionCode arrives as a Long.
        assertEquals(Map.of("versionName", "1.0.0", "versionCode", 1L), value("app", "getAppVersion", null));
        // Blank text is refused.
        assertEquals(false, value("app", "shareText", Map.of("text", " ")));
        // Other text opens a chooser around a plain-text SEND intent.
        assertTrue(app.step("call app shareText {\"text\": \"hi\"}").contains("activity started: action="
            + "android.intent.action.CHOOSER data=null type=null of (action=android.intent.action.SEND data=null type=text/plain)"));
        // Only HTTPS links open and the scheme is matched case-insensitively: "http" is refused
        // while "HTTPS" opens, left unchanged in the intent.
        assertEquals(false, value("app", "openExternalUrl", Map.of("url", "http://example.com")));
        assertEquals(List.of("activity started: action=android.intent.action.VIEW data=HTTPS://example.com type=null",
            "reply: value true"), app.step("call app openExternalUrl {\"url\": \"HTTPS://example.com\"}"));
    }

    @Test
    public void deviceCredentialIsAnsweredByTheScreensResult() throws Exception {
        // Without a secure lock screen the call answers false at once.
        assertEquals(false, value("app", "authenticateDeviceCredential", Map.of()));
        app.step("secure on");
        // With one, the call stays pending on the credential screen's result under request code
        // 4714.
        Reply first = app.call("app", "authenticateDeviceCredential", Map.of("title", "Vault"));
        assertFalse(first.done);
        // While the first call waits, another one is answered false at once.
        assertEquals(false, value("app", "authenticateDeviceCredential", Map.of()));
        // Cancelling answers the first call false.
        app.step("result 4714 cancel");
        assertEquals(false, first.value);
        Reply second = app.call("app", "authenticateDeviceCredential", Map.of());
        // A later call accepted with ok answers true.
        app.step("result 4714 ok");
        assertEquals(true, second.value);
    }

    @Test
    public void shareMediaMultipleRejectsMissingOrBadUris() throws Exception {
        // An empty list is bad_args; a list holding a number fails as share_failed.
        assertEquals("bad_args", app.call("app", "shareMediaMultiple", Map.of("uris", List.of())).errorCode);
        assertEquals("share_failed", app.call("app", "shareMediaMultiple", Map.of("uris", List.of(1))).errorCode);
        assertEquals(List.of("activity started: action=android.intent.action.CHOOSER data=null type=null of "
            + "(action=android.intent.action.SEND_MULTIPLE data=null type=*/* stream=[content://m/1, content://m/2])", "reply: value true"),
            app.step("call app shareMediaMultiple {\"uris\": [\"content://m/1\", \"content://m/2\"]}"));
    }

    @Test
    public void notificationsPostOnTheirChannelsOnlyWithPermission() throws Exception {
        // Without the permission nothing posts and the call answers false.
        assertEquals(false, value("notify", "showCompletion", Map.of("id", 5)));
        assertEquals(false, value("notify", "notificationsAllowed", null));
        // requestPermission answers false while asking; the permission step then grants.
        assertEquals(false, value("notify", "requestPermission", null));
        app.step("permission grant");
        assertEquals(true, value("notify", "notificationsAllowed", null));
        assertEquals(List.of("notification 5 posted: [downloads_complete] Done / a.zip", "reply: value true"),
            app.step("call notify showCompletion {\"id\": 5, \"title\": \"Done\", \"body\": \"a.zip\"}"));
        // showFailure with no arguments uses id 1, the title "Download failed" and empty text.
        assertEquals(List.of("notification 1 posted: [downloads_failed] Download failed / ", "reply: value true"),
            app.step("call notify showFailure {}"));
        // showUpdate also uses id 1, so it replaces the failure notification and is reported as
        // posted again.
        assertEquals(List.of("notification 1 posted: [app_updates] Update available / v2", "reply: value true"),
            app.step("call notify showUpdate {\"body\": \"v2\"}"));
        // Opening notification settings starts the system settings screen.
        assertEquals(List.of("activity started: action=android.settings.APP_NOTIFICATION_SETTINGS data=null type=null",
            "reply: value true"), app.step("call notify openNotificationSettings"));
    }

    @Test
    public void bubbleNeedsTheOverlayGrantAndStopsItselfWhenUpdatesCease() throws Exception {
        // Without the overlay grant, showBubble answers false.
        assertEquals(false, value("bubble", "canDrawOverlays", null));
        assertEquals(false, value("bubble", "showBubble", Map.of("label", "x")));
        app.step("overlay on");
        List<String> shown = app.step("call bubble showBubble {\"label\": \"3 running\"}");
        // The label appears both in the overlay and in notification 4713.
        assertTrue(shown.contains("overlays shown: [3 running]"));
        assertTrue(shown.contains("notification 4713 posted: [download_bubble] Real Download Manager / 3 running"));
        // A minute later, a new label still updates overlay and notification.
        app.step("wait 60000");
        assertEquals(List.of("overlays shown: [again]",
            "notification 4713 posted: [download_bubble] Real Download Manager / again", "reply: value true"),
            app.step("call bubble showBubble {\"label\": \"again\"}"));
        // 100 seconds without an update stop nothing; 10 seconds more and the service has stopped
        // itself, so it ends between 100 and 110 seconds after the last update.
        assertEquals(List.of(), app.step("wait 100000"));
        assertTrue(app.step("wait 10000").contains("service stopped: BubbleService"));
        // showBubble without a label shows an ellipsis.
        assertTrue(app.step("call bubble showBubble {}").contains("overlays shown: [\u2026]"));
        // hideBubble removes the overlay.
        assertTrue(app.step("call bubble hideBubble").contains("overlays shown: []"));
    }

    @Test
    public void appsListsLaunchableAppsRendersIconsAndOpensUninstall() throws Exception {
        app.step("app org.example.player Player system");
        // The list holds the installed launcher app and then the app itself, each with its system
        // and own flags.
        assertEquals(List.of(
            Map.of("package", "org.example.player", "label", "Player", "system", true, "own", false),
            Map.of("package", "com.albetro.real_download_manager", "label", "Real Download Manager",
                "system", false, "own", true)), value("apps", "listInstalledApps", null));
        // The icon comes back as encoded image bytes, decoded here to check its 96 by 96 size.
        Bitmap icon = BitmapFactory.decodeByteArray((byte[]) value("apps", "appIcon", Map.of("package",
            "org.example.player")), 0, ((byte[]) value("apps", "appIcon", Map.of("package", "org.example.player"))).length);
        assertEquals(96, icon.getWidth());
        assertEquals(96, icon.getHeight());
        // An unknown package gives null; absent arguments give bad_args.
        assertNull(value("apps", "appIcon", Map.of("package", "org.missing")));
        assertEquals("bad_args", app.call("apps", "appIcon", Map.of()).errorCode);
        assertEquals("bad_args", app.call("apps", "uninstallApp", Map.of()).errorCode);
        // Uninstalling starts a DELETE intent with a package: URI.
        assertEquals(List.of("activity started: action=android.intent.action.DELETE data=package:org.example.player type=null",
            "reply: value true"), app.step("call apps uninstallApp {\"package\": \"org.example.player\"}"));
    }

    @Test
    public void hexByteFormatterNarrowsNumbersToOneByte() {
        // Bytes, ints and longs are all accepted and only the low eight bits count, so 255 gives
        // "ff" and 256 gives "00".
        assertEquals("0a", HexByteFormatter.INSTANCE.invoke((byte) 10));
        assertEquals("ff", HexByteFormatter.INSTANCE.invoke(255));
        assertEquals("00", HexByteFormatter.INSTANCE.invoke(256L));
    }

    @Test
    public void unknownMethodsAreNotImplementedOnEveryChannel() {
        // Each of these twelve channels answers an unknown method as not implemented.
        for (String channel : new String[]{"media", "audio", "network", "speech", "download_service", "pip", "app",
            "notify", "install", "bubble", "apps", "storage"}) {
            assertTrue(channel, app.call(channel, "nope", null).notImplemented);
        }
    }
}
