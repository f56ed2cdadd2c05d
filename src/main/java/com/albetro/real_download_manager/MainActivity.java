/*
 * Hosts the app's Dart UI and answers its calls for native Android features: sharing, media
 * notifications, network state, speech input, picture-in-picture, system notifications, APK
 * updates, overlay bubbles, installed apps, media conversion and storage access. At engine setup, one handler
 * is attached per feature name; each handler switches on the incoming method name, replies once
 * through result, and answers notImplemented for names it does not know. Blocking work such as
 * file copies, muxing, thumbnails and listings runs on a new Thread, which posts its reply back
 * with runOnUiThread. Picker and credential flows park their result in a pending field and finish
 * it in onActivityResult. Intent extras captured in onCreate and onNewIntent are either pulled
 * later by Dart or pushed to it at once.
 */
package com.albetro.real_download_manager;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Rational;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * The public fields below are shared by the static handlers, the lifecycle callbacks and the
 * speech listener, all of which read or write them on the main thread.
 */
public final class MainActivity extends FlutterActivity {

    public static final Companion Companion = new Companion();

    /**
     * Set in configureFlutterEngine and used by onNewIntent to push "sharedText" and "openUpdate"; while it is still
     * null those pushes are skipped, but the values are cleared all the same.
     */
    public MethodChannel shareChannel;

    /**
     * Latest text taken from a plain-text ACTION_SEND intent. It is cleared as soon as it is
     * handed out, by getSharedText or by the push in onNewIntent, so each shared text reaches Dart
     * at most once; a newer share before any read overwrites it.
     */
    public String sharedText;

    /**
     * Raised by the rdm_open_update extra that showUpdateNotification puts on its launch intent,
     * and consumed with the same read-once pattern as sharedText.
     */
    public boolean openUpdateRequested;

    public final String shareChannelName = "real_download_manager/share";

    /**
     * Used by the broadcast receiver built in configureFlutterEngine to forward "audioAction" events coming from the
     * playback notification buttons.
     */
    public MethodChannel audioChannel;
    /**
     * Receives "speechResult" maps from the recognizer listener, with final false for partial hits
     * and final true for end results.
     */
    public MethodChannel speechChannel;
    /**
     * Carries "onPipModeChanged" events sent from onPictureInPictureModeChanged.
     */
    public MethodChannel pipChannel;
    /**
     * Gate for the listening loop: startRecognizerOnMain and restartListening both check it, so
     * setting it false in stopSpeechRecognition ends the loop even when a delayed restart is
     * already queued.
     */
    public boolean listening;
    /**
     * Read by onUserLeaveHint below Android 12 and by buildPipParams as the auto-enter flag from
     * Android 12 on.
     */
    public boolean autoPipEnabled;
    /**
     * Together with aspectHeight this forms the PiP Rational; 16 and 9 give a 16:9 window until
     * setAutoPip or enterPip supplies other numbers.
     */
    public int aspectWidth = 16;
    public int aspectHeight = 9;

    /**
     * Replaced on every start or restart in startRecognizerOnMain and destroyed in
     * destroyRecognizer; both of those run on the main thread, through runOnUiThread or a
     * main-looper Handler.
     */
    public SpeechRecognizer speechRecognizer;
    /**
     * Registered once in configureFlutterEngine; the null check stops a second registration of the
     * same receiver when it runs again. onDestroy unregisters and clears it.
     */
    public BroadcastReceiver audioActionReceiver;

    /**
     * Language tag put into the recognizer intent; each start call that passes the permission
     * check overwrites it.
     */
    public String speechLanguage = "en-US";
    /**
     * Reply waiting for the folder picker; while it is non-null the pickDirectory handler answers
     * "busy" instead of opening a second picker.
     */
    public MethodChannel.Result pendingDirectoryResult;

    /**
     * Replies waiting for the torrent and backup file pickers; onActivityResult takes and clears
     * each one before the chosen file is read on a worker thread.
     */
    public MethodChannel.Result pendingTorrentResult;
    public MethodChannel.Result pendingBackupResult;

    /**
     * Reply waiting for the device credential screen; while it is set, another
     * authenticateDeviceCredential call answers false at once.
     */
    public MethodChannel.Result pendingAuthResult;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the picker and
     * credential flows apart only by these values.
     */
    public final int directoryRequestCode = 4711;
    public final int torrentRequestCode = 4712;
    public final int backupRequestCode = 4715;
    public final int authRequestCode = 4714;
    /**
     * Channel ids shared by createNotificationChannels and the Notification.Builder calls, so a
     * builder and its channel must use the same string.
     */
    public final String downloadsChannelId = "downloads_complete";
    public final String failedChannelId = "downloads_failed";

    public final String updatesChannelId = "app_updates";
    /**
     * Request code passed with the POST_NOTIFICATIONS prompt in requestNotificationPermission.
     */
    public final int notificationRequestCode = 4712;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // Here the intent values are only stored; Dart pulls them later with getSharedText and
            // getOpenUpdateRequest on the share handler.
            captureSharedText(getIntent());
            captureOpenUpdate(getIntent());
            // Runs at every creation; creating a channel whose id already exists keeps the user's
            // settings for it and only refreshes name and description.
            createNotificationChannels();

    }

    public final void captureOpenUpdate(Intent intent) {
        // Only a true rdm_open_update extra raises the flag; the extra is then removed, so reading
        // the same intent again, for example through getIntent, cannot raise it a second time.
        if (intent != null && intent.getBooleanExtra("rdm_open_update", false)) {
            openUpdateRequested = true;
            intent.removeExtra("rdm_open_update");
        }
    }

    public final void createNotificationChannels() {
        // NotificationChannel exists only from API 26; below that the builders post without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // All three channels use default importance; a null manager skips creation, and the method
        // still returns normally.
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel complete = new NotificationChannel(downloadsChannelId, "Download complete",
            NotificationManager.IMPORTANCE_DEFAULT);
        complete.setDescription("Shown when a download finishes");
        if (nm != null) nm.createNotificationChannel(complete);
        NotificationChannel failed = new NotificationChannel(failedChannelId, "Download failed",
            NotificationManager.IMPORTANCE_DEFAULT);
        failed.setDescription("Shown when a download fails");
        if (nm != null) nm.createNotificationChannel(failed);
        NotificationChannel updates = new NotificationChannel(updatesChannelId, "App updates",
            NotificationManager.IMPORTANCE_DEFAULT);
        updates.setDescription("Shown when a newer version of this app is available");
        if (nm != null) nm.createNotificationChannel(updates);
    }

    public final void captureSharedText(Intent intent) {
        if (intent == null) return;
        // Only plain-text ACTION_SEND intents are taken; any other intent, including an ordinary
        // launcher start, leaves sharedText as it was.
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        if (!"text/plain".equals(intent.getType())) return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // EXTRA_SUBJECT is used only when EXTRA_TEXT is absent; a null value, or one that is blank,
        // keeps the previous sharedText.
        if (text == null) text = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (text == null || StringsKt.isBlank(text)) return;
        sharedText = text;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
            // setIntent makes later getIntent calls see this intent rather than the one the
            // activity was first launched with.
            setIntent(intent);
            captureSharedText(intent);
            captureOpenUpdate(intent);
            // The activity is already running here, so captured values are pushed to Dart at once
            // instead of waiting to be pulled; they are cleared either way, so a later
            // getSharedText or getOpenUpdateRequest cannot return them again.
            if (sharedText != null) {
                if (shareChannel != null) {
                    shareChannel.invokeMethod("sharedText", sharedText);
                }
                sharedText = null;
            }
            if (openUpdateRequested) {
                if (shareChannel != null) {
                    shareChannel.invokeMethod("openUpdate", null);
                }
                openUpdateRequested = false;
            }
    }

    @Override
    public void onDestroy() {
        if (audioActionReceiver != null) {
            unregisterReceiver(audioActionReceiver);
            audioActionReceiver = null;
        }
        stopSpeechRecognition();
        super.onDestroy();
    }

    /**
     * Receives the engine and attaches one handler per feature name below; every handler lambda
     * captures this activity so the static handler methods can reach its fields and start its
     * intents.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
            // The media handler is attached in its own method and kept in no field, because
            // nothing is ever pushed on it.
            registerMediaChannel(flutterEngine);
            final MainActivity activity = this;
            shareChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), shareChannelName);
            shareChannel.setMethodCallHandler((call, result) -> handleShareCall(activity, call, result));
            audioChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/audio");
            audioChannel.setMethodCallHandler((call, result) -> handleAudioCall(activity, call, result));
            if (audioActionReceiver == null) {
                // Forwards the audioAction extra, which audioActionIntent sets to previous, toggle
                // or next, to Dart; broadcasts without the extra are ignored, and nothing is sent
                // while audioChannel is null.
                audioActionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getStringExtra("audioAction");
                        if (action == null) return;
                        MethodChannel ch = audioChannel;
                        if (ch != null) ch.invokeMethod("audioAction", action);
                    }
                };
                IntentFilter filter = new IntentFilter("com.albetro.real_download_manager.AUDIO_ACTION");
                // From API 33 a receiver export flag can be passed; RECEIVER_NOT_EXPORTED accepts
                // only broadcasts from this app, which is enough because audioActionIntent targets
                // this package.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(audioActionReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioActionReceiver, filter);
                }
            }
            // Handlers that never push events are kept only in locals; the fields above are
            // reserved for the ones used to send events later.
            MethodChannel networkChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/network");
            networkChannel.setMethodCallHandler((call, result) -> handleNetworkCall(activity, call, result));
            speechChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/speech");
            speechChannel.setMethodCallHandler((call, result) -> handleSpeechCall(activity, call, result));
            MethodChannel dlServiceChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/download_service");
            dlServiceChannel.setMethodCallHandler(
                (call, result) -> handleDownloadServiceCall(activity, call, result));
            pipChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/pip");
            pipChannel.setMethodCallHandler((call, result) -> handlePipCall(activity, call, result));
            MethodChannel appChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/app");
            appChannel.setMethodCallHandler((call, result) -> handleAppCall(activity, call, result));
            MethodChannel notifyChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/notify");
            notifyChannel.setMethodCallHandler((call, result) -> handleNotifyCall(activity, call, result));
            MethodChannel installChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/install");
            installChannel.setMethodCallHandler((call, result) -> handleInstallCall(activity, call, result));
            MethodChannel bubbleChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/bubble");
            bubbleChannel.setMethodCallHandler((call, result) -> handleBubbleCall(activity, call, result));
            MethodChannel appsChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/apps");
            appsChannel.setMethodCallHandler((call, result) -> handleAppsCall(activity, call, result));
            MethodChannel storageChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "real_download_manager/storage");
            storageChannel.setMethodCallHandler((call, result) -> handleStorageCall(activity, call, result));
    }

    public final void registerMediaChannel(FlutterEngine flutterEngine) {
        // Called from configureFlutterEngine; each media call is answered through its own result, so
        // the handler object needs no field.
        MainActivity activity = this;
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "real_download_manager/media")
            .setMethodCallHandler((call, result) -> handleMediaCall(activity, call, result));
    }

    public static final void handleShareCall(MainActivity activity, MethodCall call,
                                        MethodChannel.Result result) {
            // Both getters read and clear in one step, so a second call returns null or false
            // until new intent data arrives.
            String method = call.method;
            if (Intrinsics.areEqual(method, "getSharedText")) {
                String text = activity.sharedText;
                activity.sharedText = null;
                result.success(text);
            } else if (Intrinsics.areEqual(method, "getOpenUpdateRequest")) {
                boolean open = activity.openUpdateRequested;
                activity.openUpdateRequested = false;
                result.success(open);
            } else {
                result.notImplemented();
            }
    }

    public static final void handleAudioCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Boolean shown;
        // Absent arguments become an empty title and not playing; the reply is
        // showAudioNotification's boolean, which is false when notifications are not permitted or
        // building fails.
        if (Intrinsics.areEqual(method, "showAudioNotification")) {
            String title = (String) call.argument("title");
            Boolean playing = (Boolean) call.argument("playing");
            shown = activity.showAudioNotification(title == null ? "" : title,
                playing == null ? false : playing);
        } else {
            if (!Intrinsics.areEqual(method, "hideAudioNotification")) {
                result.notImplemented();
                return;
            }
            NotificationManager nm = activity.getSystemService(NotificationManager.class);
            if (nm != null) {
                // 3910 is the id showAudioNotification posts under, so this removes that
                // notification; hiding reports true even when nothing was shown or the manager was
                // null.
                nm.cancel(3910);
            }
            shown = Boolean.TRUE;
        }
        result.success(shown);
    }

    public static final void handleNetworkCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A null method name falls through to notImplemented in the same way as an unknown name;
        // every switch-based handler below follows this pattern.
        if (method != null) {
            switch (method) {
                case "networkType":
                    result.success(activity.getNetworkType());
                    return;
                case "currentSsid":
                    result.success(activity.getCurrentSsid());
                    return;
                case "requestLocationPermission":
                    // The reply is whether fine location was already granted; when it was not, the
                    // system prompt opens but this reply is still false.
                    result.success(activity.requestLocationPermission());
                    return;
                case "isWifiConnected":
                    result.success(activity.isWifiConnected());
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void handleSpeechCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "stop":
                    activity.stopSpeechRecognition();
                    result.success(Boolean.TRUE);
                    return;
                case "start": {
                    // An absent language falls back to en-US; the reply is false when recognition
                    // is unavailable or the microphone permission had to be requested first.
                    String language = (String) call.argument("language");
                    result.success(activity.startSpeechRecognition(language == null ? "en-US" : language));
                    return;
                }
                case "available":
                    result.success(SpeechRecognizer.isRecognitionAvailable(activity));
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void handleDownloadServiceCall(MainActivity activity, MethodCall call,
                                                 MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                // Each call reports true once DownloadService.companion returns; an absent enabled
                // is passed as false and an absent label as a single ellipsis character.
                case "setBootResume": {
                    Boolean enabled = (Boolean) call.argument("enabled");
                    DownloadService.companion.setResumeOnBoot(activity, enabled == null ? Boolean.FALSE : enabled);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "startService": {
                    String label = (String) call.argument("label");
                    DownloadService.companion.start(activity, label == null ? "\u2026" : label);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "stopService":
                    DownloadService.companion.stop(activity);
                    result.success(Boolean.TRUE);
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void handlePipCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "isSupported":
                    result.success(activity.isPipSupported());
                    return;
                // Omitted aspect values keep the previous ones: enabled true with aspectWidth 4
                // and no aspectHeight after the defaults gives 4:9. The params are applied at
                // once, and the reply says whether PiP exists on the device, not whether auto-PiP
                // was switched on.
                case "setAutoPip": {
                    Boolean enabled = (Boolean) call.argument("enabled");
                    activity.autoPipEnabled = enabled == null ? false : enabled;
                    Integer width = (Integer) call.argument("aspectWidth");
                    if (width != null) {
                        activity.aspectWidth = width;
                    }
                    Integer height = (Integer) call.argument("aspectHeight");
                    if (height != null) {
                        activity.aspectHeight = height;
                    }
                    activity.updatePipParams();
                    result.success(activity.isPipSupported());
                    return;
                }
                // Unlike setAutoPip, omitted values reset to 16 and 9 here, so a bare enterPip
                // call uses 16:9 and also changes the ratio later auto-PiP will use.
                case "enterPip": {
                    Integer width = (Integer) call.argument("aspectWidth");
                    activity.aspectWidth = width == null ? 16 : width;
                    Integer height = (Integer) call.argument("aspectHeight");
                    activity.aspectHeight = height == null ? 9 : height;
                    result.success(activity.enterPip());
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void handleAppCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "batteryState":
                    try {
                        // Registering a null receiver for the sticky BATTERY_CHANGED broadcast
                        // only returns its last intent; no registration is kept.
                        Intent battery = activity.registerReceiver(null,
                            new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                        int level = battery != null ? battery.getIntExtra("level", -1) : -1;
                        int scale = battery != null ? battery.getIntExtra("scale", -1) : -1;
                        int status = battery != null ? battery.getIntExtra("status", -1) : -1;
                        // levelPct is an integer percent: level 45 of scale 50 gives 45*100/50 =
                        // 90, and 1 of 3 gives 33. A negative level or a scale of zero or less
                        // replies null, as does any exception.
                        if (level >= 0 && scale > 0) {
                            // Status 2 is charging, 5 is full.
                            result.success(MapsKt.mapOf(TuplesKt.to("levelPct", level * 100 / scale),
                                TuplesKt.to("charging", status == 2 || status == 5)));
                            return;
                        }
                        result.success(null);
                    } catch (Exception e) {
                        result.success(null);
                    }
                    return;
                case "shareText": {
                    String text = (String) call.argument("text");
                    // Null text, or blank text, is refused with false; true only
                    // means the chooser was started, not that anything was shared.
                    if (text == null || StringsKt.isBlank(text)) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, text);
                        // The chooser carries FLAG_ACTIVITY_NEW_TASK, matching the other share and
                        // open intents in this class.
                        Intent chooser = Intent.createChooser(send, null);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chooser);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                case "authenticateDeviceCredential": {
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "Unlock Vault";
                    }
                    // Only one credential prompt may be pending; a second request answers false
                    // without launching anything.
                    if (activity.pendingAuthResult != null) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    Object service = activity.getSystemService(Context.KEYGUARD_SERVICE);
                    KeyguardManager keyguard = service instanceof KeyguardManager
                        ? (KeyguardManager) service : null;
                    Intent confirm = null;
                    if (keyguard != null) {
                        try {
                            // The subtitle argument may be null. Any exception while building the
                            // intent is handled like a device without a secure lock screen.
                            confirm = keyguard.createConfirmDeviceCredentialIntent(title,
                                (CharSequence) call.argument("subtitle"));
                        } catch (Exception ignored) {
                        }
                    }
                    // Null when the device has no secure lock screen.
                    if (confirm == null) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    // The reply is deferred: onActivityResult answers true only for RESULT_OK and
                    // clears the field so the next request can run.
                    activity.pendingAuthResult = result;
                    activity.startActivityForResult(confirm, activity.authRequestCode);
                    return;
                }
                case "shareMediaMultiple": {
                    List uris = (List) call.argument("uris");
                    if (uris == null || uris.isEmpty()) {
                        result.error("bad_args", "Missing uris", null);
                        return;
                    }
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        send.setType("*/*");
                        List<Uri> streams = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(uris, 10));
                        // Every entry is treated as a string; a non-string element throws
                        // ClassCastException inside the try and is answered as share_failed.
                        for (String uri : (List<String>) uris) {
                            streams.add(Uri.parse(uri));
                        }
                        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(streams));
                        // The read grant on the send intent lets the receiving app open the
                        // content URIs.
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, null);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chooser);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.error("share_failed", e.getMessage(), null);
                    }
                    return;
                }
                case "getAppVersion":
                    try {
                        // getLongVersionCode exists from API 28 and includes the major part; older
                        // devices use the int versionCode. A null versionName is sent as an empty
                        // string.
                        PackageInfo info = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0);
                        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? info.getLongVersionCode()
                            : info.versionCode;
                        String versionName = info.versionName;
                        result.success(MapsKt.mapOf(
                            TuplesKt.to("versionName", versionName == null ? "" : versionName),
                            TuplesKt.to("versionCode", versionCode)));
                    } catch (Exception e) {
                        result.error("version_failed", e.getMessage(), null);
                    }
                    return;
                case "openExternalUrl": {
                    String url = (String) call.argument("url");
                    String scheme = null;
                    if (url != null) {
                        String rawScheme = Uri.parse(url).getScheme();
                        if (rawScheme != null) {
                            scheme = rawScheme.toLowerCase(Locale.ROOT);
                        }
                    }
                    // Only https links leave the app.
                    if (url != null && !StringsKt.isBlank(url) && Intrinsics.areEqual(scheme, "https")) {
                        try {
                            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(view);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                    // A failed launch, such as no app handling the link, also ends here with
                    // false.
                    result.success(Boolean.FALSE);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void handleNotifyCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "showFailure": {
                    // An absent id defaults to 1, so callers that omit ids replace each other's
                    // notification; titles fall back to fixed English text and the body to an
                    // empty string.
                    Integer id = (Integer) call.argument("id");
                    String title = (String) call.argument("title");
                    String body = (String) call.argument("body");
                    result.success(activity.showFailureNotification(id == null ? 1 : id,
                        title == null ? "Download failed" : title, body != null ? body : ""));
                    return;
                }
                case "openNotificationSettings":
                    result.success(activity.openNotificationSettings());
                    return;
                case "requestPermission":
                    result.success(activity.requestNotificationPermission());
                    return;
                case "showUpdate": {
                    Integer id = (Integer) call.argument("id");
                    String title = (String) call.argument("title");
                    String body = (String) call.argument("body");
                    result.success(activity.showUpdateNotification(id == null ? 1 : id,
                        title == null ? "Update available" : title, body != null ? body : ""));
                    return;
                }
                case "showCompletion": {
                    Integer id = (Integer) call.argument("id");
                    String title = (String) call.argument("title");
                    String body = (String) call.argument("body");
                    result.success(activity.showCompletionNotification(id == null ? 1 : id,
                        title == null ? "Download complete" : title, body != null ? body : ""));
                    return;
                }
                case "notificationsAllowed":
                    result.success(activity.hasNotificationPermission());
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void handleInstallCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "openInstallSettings":
                    result.success(activity.openInstallSettings());
                    return;
                case "prepareApk": {
                    String uri = (String) call.argument("uri");
                    String path = (String) call.argument("path");
                    // expectedSize accepts any number type; when absent it becomes -1, which
                    // prepareUpdateApk treats as no size check because only positive values are
                    // compared.
                    Number expected = (Number) call.argument("expectedSize");
                    long expectedSize = expected != null ? expected.longValue() : -1L;
                    // Copying and hashing the APK can take time, so it runs on its own thread and
                    // replies through runPrepareApk.
                    new Thread(() -> runPrepareApk(activity, uri, path, expectedSize, result)).start();
                    return;
                }
                case "canInstallPackages":
                    result.success(activity.canInstallPackages());
                    return;
                case "installApk": {
                    String path = (String) call.argument("path");
                    // A null path, or a blank one, is answered with ok false and an error
                    // text, in the same map shape installApk returns.
                    result.success(path == null || StringsKt.isBlank(path)
                        ? MapsKt.mapOf(TuplesKt.to("ok", Boolean.FALSE), TuplesKt.to("error", "no APK path given"))
                        : activity.installApk(path));
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void runPrepareApk(MainActivity activity, String uri, String path, long expectedSize,
                                           MethodChannel.Result result) {
        // prepareUpdateApk catches its own exceptions and returns null, so this thread needs no
        // try and the reply may be null.
        Map prepared = activity.prepareUpdateApk(uri, path, expectedSize);
        // The reply is posted to the UI thread; every worker in this class does the same before
        // touching result.
        activity.runOnUiThread(() -> deliverPreparedApk(prepared, result));
    }

    public static final void deliverPreparedApk(Map prepared, MethodChannel.Result result) {
        result.success(prepared);
    }

    public static final void handleBubbleCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "canDrawOverlays":
                    // Below API 23 overlay drawing needs no runtime grant, so the check reports
                    // true there.
                    result.success(Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(activity));
                    return;
                case "hideBubble":
                    try {
                        // Failures from BubbleService.companion.stop are swallowed, and hideBubble
                        // reports true regardless.
                        BubbleService.companion.stop(activity);
                    } catch (Exception ignored) {
                    }
                    result.success(Boolean.TRUE);
                    return;
                case "showBubble": {
                    String label = (String) call.argument("label");
                    if (label == null) {
                        label = "\u2026";
                    }
                    // Without the overlay grant the service is not started and the reply is false;
                    // openOverlaySettings can then send the user to the grant screen.
                    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(activity)) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    try {
                        BubbleService.companion.start(activity, label);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                case "openOverlaySettings":
                    try {
                        // The package: URI opens the overlay setting for this app directly rather
                        // than the full list.
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                    }
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void handleAppsCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "listInstalledApps":
                    // Querying the package manager and building labels can take time, so the
                    // listing runs on its own thread.
                    new Thread(() -> runListInstalledApps(activity, result)).start();
                    return;
                case "appIcon": {
                    String packageName = (String) call.argument("package");
                    if (packageName != null) {
                        new Thread(() -> runAppIcon(activity, packageName, result)).start();
                        return;
                    }
                    result.error("bad_args", "Missing package", null);
                    return;
                }
                case "uninstallApp": {
                    String packageName = (String) call.argument("package");
                    if (packageName != null) {
                        try {
                            // ACTION_DELETE only opens the system uninstall prompt; true means the
                            // prompt was started, not that the app was removed.
                            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            result.success(Boolean.TRUE);
                        } catch (Exception e) {
                            result.success(Boolean.FALSE);
                        }
                        return;
                    }
                    result.error("bad_args", "Missing package", null);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void runListInstalledApps(MainActivity activity, MethodChannel.Result result) {
        try {
            // A listing failure is answered as list_failed with the exception message.
            List apps = activity.listInstalledApps();
            activity.runOnUiThread(() -> deliverInstalledApps(result, apps));
        } catch (Exception e) {
            activity.runOnUiThread(() -> failInstalledApps(result, e));
        }
    }

    public static final void deliverInstalledApps(MethodChannel.Result result, List apps) {
        result.success(apps);
    }

    public static final void failInstalledApps(MethodChannel.Result result, Exception e) {
        result.error("list_failed", e.getMessage(), null);
    }

    public static final void runAppIcon(MainActivity activity, String packageName, MethodChannel.Result result) {
        byte[] icon = null;
        try {
            // Any failure, such as NameNotFoundException for a package that is not installed,
            // yields a null reply rather than an error.
            icon = activity.renderAppIcon(packageName);
        } catch (Exception ignored) {
        }
        final byte[] bytes = icon;
        activity.runOnUiThread(() -> deliverAppIcon(result, bytes));
    }

    public static final void deliverAppIcon(MethodChannel.Result result, byte[] bytes) {
        result.success(bytes);
    }

    public static final void handleMediaCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "remuxToMp4": {
                    String inputPath = (String) call.argument("inputPath");
                    String outputPath = (String) call.argument("outputPath");
                    // Both paths are required; otherwise bad_args is answered without starting a
                    // thread, a check repeated by the other media methods below.
                    if (inputPath != null && outputPath != null) {
                        new Thread(() -> runRemux(activity, inputPath, outputPath, result)).start();
                        return;
                    }
                    result.error("bad_args", "Missing arguments", null);
                    return;
                }
                case "shareMedia": {
                    String uri = (String) call.argument("uri");
                    String mimeType = (String) call.argument("mimeType");
                    if (uri == null) {
                        result.error("bad_args", "Missing uri", null);
                        return;
                    }
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType(mimeType != null ? mimeType : "*/*");
                        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, null);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chooser);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.error("share_failed", e.getMessage(), null);
                    }
                    return;
                }
                case "deleteMedia": {
                    String uri = (String) call.argument("uri");
                    if (uri == null) {
                        result.error("bad_args", "Missing uri", null);
                        return;
                    }
                    // Deleting through a provider can block, so it runs off the UI thread.
                    new Thread(() -> runDeleteMedia(uri, activity, result)).start();
                    return;
                }
                case "copyUriToFile": {
                    String uri = (String) call.argument("uri");
                    String destPath = (String) call.argument("destPath");
                    if (uri != null && destPath != null) {
                        new Thread(() -> runCopyUriToFile(activity, uri, destPath, result)).start();
                        return;
                    }
                    result.error("bad_args", "Missing arguments", null);
                    return;
                }
                case "imageThumbnail": {
                    String source = (String) call.argument("source");
                    if (source == null) {
                        result.error("bad_args", "Missing source", null);
                        return;
                    }
                    new Thread(() -> runImageThumbnail(activity, source, result)).start();
                    return;
                }
                case "mergeAudioVideo": {
                    String videoPath = (String) call.argument("videoPath");
                    String audioPath = (String) call.argument("audioPath");
                    String outputPath = (String) call.argument("outputPath");
                    if (videoPath != null && audioPath != null && outputPath != null) {
                        new Thread(() -> runMerge(activity, videoPath, audioPath, outputPath, result)).start();
                        return;
                    }
                    result.error("bad_args", "Missing arguments", null);
                    return;
                }
                case "openMedia": {
                    String uri = (String) call.argument("uri");
                    String mimeType = (String) call.argument("mimeType");
                    if (uri == null) {
                        result.error("bad_args", "Missing uri", null);
                        return;
                    }
                    try {
                        Intent view = new Intent(Intent.ACTION_VIEW);
                        view.setDataAndType(Uri.parse(uri), mimeType != null ? mimeType : "*/*");
                        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(view);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.error("open_failed", e.getMessage(), null);
                    }
                    return;
                }
                case "videoThumbnail": {
                    String source = (String) call.argument("source");
                    if (source == null) {
                        result.error("bad_args", "Missing source", null);
                        return;
                    }
                    new Thread(() -> runVideoThumbnail(activity, source, result)).start();
                    return;
                }
                case "publishDownload": {
                    String sourcePath = (String) call.argument("sourcePath");
                    String fileName = (String) call.argument("fileName");
                    String mimeType = (String) call.argument("mimeType");
                    String collection = (String) call.argument("collection");
                    String relativePath = (String) call.argument("relativePath");
                    // collection may be null, which runPublishDownload maps to downloads; the
                    // other four values are required.
                    if (sourcePath != null && fileName != null && mimeType != null && relativePath != null) {
                        new Thread(() -> runPublishDownload(activity, sourcePath, fileName, mimeType, collection,
                            relativePath, result)).start();
                        return;
                    }
                    result.error("bad_args", "Missing arguments", null);
                    return;
                }
                case "extractAudioToM4a": {
                    String inputPath = (String) call.argument("inputPath");
                    String outputPath = (String) call.argument("outputPath");
                    if (inputPath != null && outputPath != null) {
                        new Thread(() -> runExtractAudio(activity, inputPath, outputPath, result)).start();
                        return;
                    }
                    result.error("bad_args", "Missing arguments", null);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void runRemux(MainActivity activity, String inputPath, String outputPath,
                                      MethodChannel.Result result) {
        // Any exception counts as failure; the reply is a plain boolean either way, never an
        // error.
        boolean ok = false;
        try {
            ok = activity.remuxToMp4(inputPath, outputPath);
        } catch (Exception ignored) {
        }
        final boolean remuxed = ok;
        activity.runOnUiThread(() -> deliverRemux(result, remuxed));
    }

    public static final void deliverRemux(MethodChannel.Result result, boolean ok) {
        result.success(ok);
    }

    public static final void runDeleteMedia(String uriString, MainActivity activity, MethodChannel.Result result) {
        boolean ok = false;
        try {
            Uri uri = Uri.parse(uriString);
            // Storage Access Framework document URIs need DocumentsContract.deleteDocument; other
            // content URIs go through ContentResolver.delete, where success means at least one row
            // was removed.
            if (DocumentsContract.isDocumentUri(activity, uri)) {
                ok = DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
            } else if (activity.getContentResolver().delete(uri, null, null) > 0) {
                ok = true;
            }
        } catch (Exception ignored) {
        }
        final boolean deleted = ok;
        activity.runOnUiThread(() -> deliverDeleteMedia(result, deleted));
    }

    public static final void deliverDeleteMedia(MethodChannel.Result result, boolean ok) {
        result.success(ok);
    }

    public static final void runCopyUriToFile(MainActivity activity, String uri, String destPath,
                                              MethodChannel.Result result) {
        try {
            // The byte count becomes the reply; a failure becomes copy_failed with the exception
            // message.
            long copied = activity.copyUriToFile(uri, destPath);
            activity.runOnUiThread(() -> deliverCopyUriToFile(result, copied));
        } catch (Exception e) {
            activity.runOnUiThread(() -> failCopyUriToFile(result, e));
        }
    }

    public static final void deliverCopyUriToFile(MethodChannel.Result result, long copied) {
        result.success(copied);
    }

    public static final void failCopyUriToFile(MethodChannel.Result result, Exception e) {
        result.error("copy_failed", e.getMessage(), null);
    }

    public static final void runImageThumbnail(MainActivity activity, String source, MethodChannel.Result result) {
        byte[] thumbnail = null;
        try {
            // Exceptions such as an unreadable source become a null thumbnail rather than an
            // error.
            thumbnail = activity.createImageThumbnail(source);
        } catch (Exception ignored) {
        }
        final byte[] bytes = thumbnail;
        activity.runOnUiThread(() -> deliverImageThumbnail(result, bytes));
    }

    public static final void deliverImageThumbnail(MethodChannel.Result result, byte[] bytes) {
        result.success(bytes);
    }

    public static final void runVideoThumbnail(MainActivity activity, String source, MethodChannel.Result result) {
        byte[] thumbnail = null;
        try {
            thumbnail = activity.createVideoThumbnail(source);
        } catch (Exception ignored) {
        }
        final byte[] bytes = thumbnail;
        activity.runOnUiThread(() -> deliverVideoThumbnail(result, bytes));
    }

    public static final void deliverVideoThumbnail(MethodChannel.Result result, byte[] bytes) {
        result.success(bytes);
    }

    public static final void runMerge(MainActivity activity, String videoPath, String audioPath,
                                      String outputPath, MethodChannel.Result result) {
        boolean ok = false;
        try {
            ok = activity.mergeVideoAudio(videoPath, audioPath, outputPath);
        } catch (Exception ignored) {
        }
        final boolean merged = ok;
        activity.runOnUiThread(() -> deliverMerge(result, merged));
    }

    public static final void deliverMerge(MethodChannel.Result result, boolean ok) {
        result.success(ok);
    }

    public static final void runExtractAudio(MainActivity activity, String inputPath, String outputPath,
                                             MethodChannel.Result result) {
        boolean ok = false;
        try {
            ok = activity.extractAudioToM4a(inputPath, outputPath);
        } catch (Exception ignored) {
        }
        final boolean extracted = ok;
        activity.runOnUiThread(() -> deliverExtractAudio(result, extracted));
    }

    public static final void deliverExtractAudio(MethodChannel.Result result, boolean ok) {
        result.success(ok);
    }

    public static final void runPublishDownload(MainActivity activity, String sourcePath, String fileName,
                                                String mimeType, String collection, String relativePath,
                                                MethodChannel.Result result) {
        // A null collection becomes downloads, which publishDownload's switch sends to the
        // Downloads collection; a null passed on would throw in that switch.
        String target = collection == null ? "downloads" : collection;
        try {
            Map published = activity.publishDownload(sourcePath, fileName, mimeType, target, relativePath);
            activity.runOnUiThread(() -> deliverPublished(result, published));
        } catch (Exception e) {
            activity.runOnUiThread(() -> failPublish(result, e));
        }
    }

    public static final void deliverPublished(MethodChannel.Result result, Map published) {
        result.success(published);
    }

    public static final void failPublish(MethodChannel.Result result, Exception e) {
        result.error("publish_failed", e.getMessage(), null);
    }

    public static final void handleStorageCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getStorageInfo":
                    try {
                        // Both numbers come from the primary external storage volume;
                        // getAvailableBytes counts what apps may use, which can be less than the
                        // raw free space.
                        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                        result.success(MapsKt.mapOf(TuplesKt.to("freeBytes", fs.getAvailableBytes()),
                            TuplesKt.to("totalBytes", fs.getTotalBytes())));
                    } catch (Exception e) {
                        result.error("stat_failed", e.getMessage(), null);
                    }
                    return;
                case "listTreeFiles": {
                    String treeUri = (String) call.argument("treeUri");
                    if (treeUri == null) {
                        result.error("bad_args", "Missing treeUri", null);
                        return;
                    }
                    new Thread(() -> runListTreeFiles(activity, treeUri, result)).start();
                    return;
                }
                case "pickTorrentFile": {
                    // Only one torrent pick at a time; the reply waits in pendingTorrentResult
                    // until onActivityResult.
                    if (activity.pendingTorrentResult != null) {
                        result.error("busy", "A file picker is already open", null);
                        return;
                    }
                    activity.pendingTorrentResult = result;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/x-bittorrent", "*/*"});
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivityForResult(intent, activity.torrentRequestCode);
                    return;
                }
                case "pickBackupFile": {
                    if (activity.pendingBackupResult != null) {
                        result.error("busy", "A file picker is already open", null);
                        return;
                    }
                    activity.pendingBackupResult = result;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/json", "text/plain", "*/*"});
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivityForResult(intent, activity.backupRequestCode);
                    return;
                }
                case "readTreeFileText": {
                    String documentUri = (String) call.argument("documentUri");
                    if (documentUri == null) {
                        result.error("bad_args", "Missing documentUri", null);
                        return;
                    }
                    new Thread(() -> runReadTreeFileText(activity, documentUri, result)).start();
                    return;
                }
                case "saveToTree": {
                    String treeUri = (String) call.argument("treeUri");
                    String relativePath = (String) call.argument("relativePath");
                    String sourcePath = (String) call.argument("sourcePath");
                    if (treeUri != null && relativePath != null && sourcePath != null) {
                        new Thread(() -> runSaveToTree(activity, treeUri, relativePath, sourcePath, result)).start();
                        return;
                    }
                    result.error("bad_args", "Missing arguments", null);
                    return;
                }
                case "pickDirectory": {
                    if (activity.pendingDirectoryResult != null) {
                        result.error("busy", "A folder picker is already open", null);
                        return;
                    }
                    activity.pendingDirectoryResult = result;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // FLAG_GRANT_PERSISTABLE_URI_PERMISSION allows onActivityResult to take a
                    // persistable grant, so the folder stays usable after the app restarts.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    activity.startActivityForResult(intent, activity.directoryRequestCode);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public static final void runListTreeFiles(MainActivity activity, String treeUri, MethodChannel.Result result) {
        try {
            // SAF listing can block on the provider, so it runs on the worker thread started by
            // handleStorageCall.
            List files = activity.listTreeFiles(treeUri);
            activity.runOnUiThread(() -> deliverTreeFiles(result, files));
        } catch (Exception e) {
            activity.runOnUiThread(() -> failTreeFiles(result, e));
        }
    }

    public static final void deliverTreeFiles(MethodChannel.Result result, List files) {
        result.success(files);
    }

    public static final void failTreeFiles(MethodChannel.Result result, Exception e) {
        result.error("list_failed", e.getMessage(), null);
    }

    public static final void runReadTreeFileText(MainActivity activity, String documentUri,
                                                 MethodChannel.Result result) {
        try {
            // Errors, including an unopenable document, are answered as read_failed.
            String text = activity.readTextFile(documentUri);
            activity.runOnUiThread(() -> deliverTreeFileText(result, text));
        } catch (Exception e) {
            activity.runOnUiThread(() -> failTreeFileText(result, e));
        }
    }

    public static final void deliverTreeFileText(MethodChannel.Result result, String text) {
        result.success(text);
    }

    public static final void failTreeFileText(MethodChannel.Result result, Exception e) {
        result.error("read_failed", e.getMessage(), null);
    }

    public static final void runSaveToTree(MainActivity activity, String treeUri, String relativePath,
                                           String sourcePath, MethodChannel.Result result) {
        try {
            // The reply is the written document's URI string; any failure becomes save_failed.
            String dest = activity.copyFileToTree(treeUri, relativePath, sourcePath);
            activity.runOnUiThread(() -> deliverSavedToTree(result, dest));
        } catch (Exception e) {
            activity.runOnUiThread(() -> failSaveToTree(result, e));
        }
    }

    public static final void deliverSavedToTree(MethodChannel.Result result, String dest) {
        result.success(dest);
    }

    public static final void failSaveToTree(MethodChannel.Result result, Exception e) {
        result.error("save_failed", e.getMessage(), null);
    }

    /** Reads a picked .torrent file (at most 16 MiB) and reports {name, bytes}. */
    public static final void readTorrentFile(MainActivity activity, Uri uri, MethodChannel.Result result) {
        // Runs on a worker thread started by onActivityResult; replies are posted back to the UI
        // thread, and result may be null when no reply was pending, which every helper below
        // checks.
        try {
            String name = null;
            try {
                DocumentFile doc = DocumentFile.fromSingleUri(activity, uri);
                if (doc != null) {
                    name = doc.getName();
                }
            } catch (Exception ignored) {
            }
            // Name fallback: doc.getName() when it yields a value, then the last URI path segment, then
            // download.torrent.
            if (name == null) {
                name = uri.getLastPathSegment();
                if (name == null) {
                    name = "download.torrent";
                }
            }
            byte[] bytes = null;
            InputStream input = activity.getContentResolver().openInputStream(uri);
            if (input != null) {
                try (InputStream stream = input) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[65536];
                    int total = 0;
                    int read;
                    while ((read = stream.read(chunk)) >= 0) {
                        total += read;
                        // The cap is checked before each chunk is kept: with full 64 KiB reads,
                        // 256 chunks reach exactly 16777216 bytes and pass, and one more byte
                        // throws, which the outer catch turns into read_failed.
                        if (total > 16777216) {
                            throw new IllegalStateException("That file is too large to be a .torrent file");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    bytes = buffer.toByteArray();
                }
            }
            Runnable done;
            // A null stream from openInputStream leaves bytes null, and the reply becomes a fixed
            // read_failed message.
            if (bytes == null) {
                done = () -> torrentReadUnavailable(result);
            } else {
                final String fileName = name;
                final byte[] fileBytes = bytes;
                done = () -> deliverTorrentFile(result, fileName, fileBytes);
            }
            activity.runOnUiThread(done);
        } catch (Exception e) {
            activity.runOnUiThread(() -> failTorrentFile(result, e));
        }
    }

    public static final void torrentReadUnavailable(MethodChannel.Result result) {
        // result is null when no reply was pending, so each reply helper guards against it.
        if (result != null) {
            result.error("read_failed", "Could not read the file", null);
        }
    }

    public static final void deliverTorrentFile(MethodChannel.Result result, String name, byte[] bytes) {
        if (result != null) {
            result.success(MapsKt.mapOf(TuplesKt.to("name", name), TuplesKt.to("bytes", bytes)));
        }
    }

    public static final void failTorrentFile(MethodChannel.Result result, Exception e) {
        if (result != null) {
            result.error("read_failed", e.getMessage(), null);
        }
    }

    /** Reads a picked backup file (at most 64 MiB) and reports {name, bytes}. */
    public static final void readBackupFile(MainActivity activity, Uri uri, MethodChannel.Result result) {
        // Same flow as readTorrentFile, with a 64 MiB cap and rdm-backup.json as the last name
        // fallback.
        try {
            String name = null;
            try {
                DocumentFile doc = DocumentFile.fromSingleUri(activity, uri);
                if (doc != null) {
                    name = doc.getName();
                }
            } catch (Exception ignored) {
            }
            if (name == null) {
                name = uri.getLastPathSegment();
                if (name == null) {
                    name = "rdm-backup.json";
                }
            }
            byte[] bytes = null;
            InputStream input = activity.getContentResolver().openInputStream(uri);
            if (input != null) {
                try (InputStream stream = input) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[65536];
                    int total = 0;
                    int read;
                    while ((read = stream.read(chunk)) >= 0) {
                        total += read;
                        // 1024 full 64 KiB chunks reach exactly 67108864 bytes and pass; any
                        // further byte throws.
                        if (total > 67108864) {
                            throw new IllegalStateException("That file is too large to be a backup file");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    bytes = buffer.toByteArray();
                }
            }
            Runnable done;
            if (bytes == null) {
                done = () -> backupReadUnavailable(result);
            } else {
                final String fileName = name;
                final byte[] fileBytes = bytes;
                done = () -> deliverBackupFile(result, fileName, fileBytes);
            }
            activity.runOnUiThread(done);
        } catch (Exception e) {
            activity.runOnUiThread(() -> failBackupFile(result, e));
        }
    }

    public static final void backupReadUnavailable(MethodChannel.Result result) {
        if (result != null) {
            result.error("read_failed", "Could not read the file", null);
        }
    }

    public static final void deliverBackupFile(MethodChannel.Result result, String name, byte[] bytes) {
        if (result != null) {
            result.success(MapsKt.mapOf(TuplesKt.to("name", name), TuplesKt.to("bytes", bytes)));
        }
    }

    public static final void failBackupFile(MethodChannel.Result result, Exception e) {
        if (result != null) {
            result.error("read_failed", e.getMessage(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The credential result is answered directly; cancelling or failing reads as false.
        if (requestCode == authRequestCode) {
            MethodChannel.Result pending = pendingAuthResult;
            pendingAuthResult = null;
            if (pending != null) {
                pending.success(resultCode == RESULT_OK);
            }
            return;
        }
        Thread thread;
        // Each picker branch clears its pending field first, so a new pick can start even while
        // the chosen file is still being read.
        if (requestCode == torrentRequestCode) {
            MethodChannel.Result pending = pendingTorrentResult;
            pendingTorrentResult = null;
            Uri uri = data != null ? data.getData() : null;
            // Cancelling, or a result without a URI, answers null rather than an error.
            if (resultCode != RESULT_OK || uri == null) {
                if (pending != null) {
                    pending.success(null);
                }
                return;
            }
            MainActivity activity = this;
            // Reading happens on a fresh thread; readTorrentFile posts its reply back to the UI
            // thread.
            thread = new Thread(() -> readTorrentFile(activity, uri, pending));
        } else {
            if (requestCode != backupRequestCode) {
                // Request codes not handled here are ignored after super has seen them.
                if (requestCode != directoryRequestCode) {
                    return;
                }
                MethodChannel.Result pending = pendingDirectoryResult;
                pendingDirectoryResult = null;
                Uri uri = data != null ? data.getData() : null;
                if (resultCode == RESULT_OK && uri != null) {
                    try {
                        // Taking a persistable grant keeps the tree URI valid across restarts; a
                        // failure is ignored and the URI is still returned.
                        getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception ignored) {
                    }
                    // Name fallback: tree.getName() when it yields a value, then the last path segment,
                    // then the whole URI string.
                    String name = null;
                    try {
                        DocumentFile tree = DocumentFile.fromTreeUri(this, uri);
                        if (tree != null) {
                            name = tree.getName();
                        }
                    } catch (Exception ignored) {
                    }
                    if (name == null) {
                        name = uri.getLastPathSegment();
                        if (name == null) {
                            name = uri.toString();
                        }
                    }
                    if (pending != null) {
                        // The reply is a map with uri and name; a cancelled or empty pick answers
                        // null below.
                        pending.success(MapsKt.mapOf(TuplesKt.to("uri", uri.toString()), TuplesKt.to("name", name)));
                    }
                    return;
                }
                if (pending != null) {
                    pending.success(null);
                }
                return;
            }
            MethodChannel.Result pending = pendingBackupResult;
            pendingBackupResult = null;
            Uri uri = data != null ? data.getData() : null;
            if (resultCode != RESULT_OK || uri == null) {
                if (pending != null) {
                    pending.success(null);
                }
                return;
            }
            MainActivity activity = this;
            thread = new Thread(() -> readBackupFile(activity, uri, pending));
        }
        thread.start();
    }

    /**
     * Writes [sourcePath] into the picked tree at [relativePath], creating
     * missing folders and replacing an existing file of the same name.
     * Blocking — call from a worker thread. Returns the written file's SAF
     * URI string.
     */
    public final String copyFileToTree(String treeUriString, String relativePath,
                                  String sourcePath) throws IOException {
            // A tree that cannot be resolved from the URI string throws, which runSaveToTree
            // reports as save_failed.
            DocumentFile tree = DocumentFile.fromTreeUri(
                this, Uri.parse(treeUriString));
            if (tree == null) {
                throw new IllegalStateException(
                    "Picked folder is no longer available");
            }
            // Empty parts are dropped, and a path with no parts left throws below.
            List<String> parts = new ArrayList<>();
            for (String part :
                (List<String>) StringsKt.split(
                    relativePath, new char[]{'/'}, false, 0)) {
                if (part.length() > 0) parts.add(part);
            }
            if (parts.isEmpty()) {
                throw new IllegalArgumentException("Empty relative path");
            }
            // Each name but the last becomes a folder level: the child findFile returns is
            // reused, otherwise createDirectory is called to create it, and a null from that throws.
            for (String folderName : (List<String>) CollectionsKt.dropLast(parts, 1)) {
                DocumentFile existing = tree.findFile(folderName);
                if (existing == null) {
                    tree = tree.createDirectory(folderName);
                    if (tree == null) {
                        throw new IllegalStateException(
                            "Could not create folder " + folderName);
                    }
                } else {
                    tree = existing;
                }
            }
            String fileName = (String) CollectionsKt.last(parts);
            // Replacement happens here: an existing entry with this name is deleted before
            // createFile makes the new document.
            DocumentFile existing = tree.findFile(fileName);
            if (existing != null) existing.delete();
            String ext = StringsKt.substringAfterLast(fileName, '.', "");
            // The MIME type comes from the lowercased extension; an unknown extension falls back
            // to application/octet-stream.
            String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
            if (mime == null) mime = "application/octet-stream";
            DocumentFile doc = tree.createFile(mime, fileName);
            if (doc == null) {
                throw new IllegalStateException(
                    "Could not create " + fileName);
            }
            File source = new File(sourcePath);
            // A null output stream throws; both streams are closed even when the copy fails, which
            // can leave a partial document in the tree.
            try (OutputStream out = getContentResolver()
                     .openOutputStream(doc.getUri())) {
                if (out == null) {
                    throw new IllegalStateException(
                        "Could not open destination for writing");
                }
                try (FileInputStream in = new FileInputStream(source)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
            }
            // The reply is the new document's URI string, not a file path.
            return doc.getUri().toString();
    }

    /** Downscaled JPEG thumbnail bytes, or null when nothing usable. */
    public final byte[] createImageThumbnail(String source) throws IOException {
        // The first decode only reads dimensions; an unreadable or non-image source leaves them at
        // zero and returns null before any pixels are decoded.
        final int target = 320;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openSource(source, this)) {
            if (in != null) BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // sample doubles until width divided by it is at most 320: a 4000-pixel width passes 2000,
        // 1000 and 500 before reaching 250, so sample is 16. Only width is tested, so a tall,
        // narrow image can stay taller than 320.
        int sample = 1;
        while (bounds.outWidth / sample > target) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize decodes straight at the reduced size, so large photos never load at full
        // resolution.
        options.inSampleSize = sample;
        Bitmap bitmap;
        // The source is opened a second time because the bounds decode used up the first stream.
        try (InputStream in = openSource(source, this)) {
            if (in == null) return null;
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80; the bitmap is recycled once its bytes are captured.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Opens a path, content://, or file:// source for reading. */
    public static final InputStream openSource(String source,
                                          MainActivity activity)
            throws FileNotFoundException {
        // Sources containing "://" go to the ContentResolver, which opens content and file URIs;
        // anything else is read as a plain path and throws FileNotFoundException when absent.
        return StringsKt.contains(source, "://", false)
            ? activity.getContentResolver()
                .openInputStream(Uri.parse(source)) :
            new FileInputStream(new File(source));
    }

    /** Video frame thumbnail bytes, or null when nothing usable. */
    public final byte[] createVideoThumbnail(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URI sources need the context-based setDataSource; plain paths use the path overload.
            if (StringsKt.contains(source, "://", false)) {
                retriever.setDataSource(this, Uri.parse(source));
            } else {
                retriever.setDataSource(source);
            }
            // The time is in microseconds, so 1_000_000 is one second, and OPTION_CLOSEST_SYNC
            // picks the nearest key frame. A null frame returns null.
            Bitmap frame = retriever.getFrameAtTime(
                1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return null;
            // Frames wider than 320 are scaled to width 320 keeping their ratio: 1920x1080 gives
            // 1080*320/1920 = 180. Narrower frames keep their size.
            if (frame.getWidth() > 320) {
                int height = (int) (frame.getHeight()
                    * 320.0 / frame.getWidth());
                Bitmap scaled = Bitmap.createScaledBitmap(
                    frame, 320, RangesKt.coerceAtLeast(height, 1), true);
                // createScaledBitmap can return the same object when no scaling is needed; the
                // check avoids recycling the bitmap still in use.
                if (scaled != frame) frame.recycle();
                frame = scaled;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            frame.recycle();
            return out.toByteArray();
        } finally {
            // The retriever is released on every path, including the early null return.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** 96×96 PNG icon bytes for a package; throws when it is not installed. */
    public final byte[] renderAppIcon(String packageName)
            throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package is not installed; runAppIcon turns that
        // into a null reply.
        Drawable drawable = getPackageManager()
            .getApplicationIcon(packageName);
        final int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(
            size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting 96x96 bounds makes any drawable, adaptive icons included, draw scaled into the
        // square; PNG keeps transparency.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Copies a finished download into the public MediaStore collection
     * picked by [collection] (Downloads for anything else); before
     * Android 10 into the public Download folder, followed by a media
     * scan. Blocking — call from a worker thread. Returns {uri, displayPath}.
     */
    public final Map publishDownload(String sourcePath, String fileName, String mimeType, String collection,
                                     String relativePath) throws IOException, InterruptedException {
        // A nonexistent source file throws before anything is inserted or copied.
        File source = new File(sourcePath);
        if (!source.exists()) {
            throw new IllegalArgumentException("Finished file is missing");
        }
        // displayPath is what the reply reports: relativePath Download/RDM and fileName a.mp4 give
        // Download/RDM/a.mp4.
        String displayPath = relativePath + "/" + fileName;
        // API 29 and above go through MediaStore with relative_path; older versions write into the
        // public Downloads directory directly.
        if (Build.VERSION.SDK_INT >= 29) {
            Uri contentUri;
            // collection must be non-null, since a switch on a null String throws; values other
            // than video, image or audio select Downloads.
            switch (collection) {
                case "video":
                    contentUri = MediaStore.Video.Media.getContentUri("external_primary");
                    break;
                case "image":
                    contentUri = MediaStore.Images.Media.getContentUri("external_primary");
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.getContentUri("external_primary");
                    break;
                default:
                    contentUri = MediaStore.Downloads.getContentUri("external_primary");
                    break;
            }
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", mimeType);
            values.put("relative_path", relativePath);
            // is_pending 1 hides the row from other apps while bytes are written; it is set back
            // to 0 after the copy.
            values.put("is_pending", Integer.valueOf(1));
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore refused the file");
            }
            try {
                // Mode w opens the new row for writing; a null stream throws and triggers the
                // delete below.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                    if (out == null) {
                        throw new IllegalStateException("Could not open MediaStore destination");
                    }
                    try (FileInputStream in = new FileInputStream(source)) {
                        ByteStreamsKt.copyTo(in, out, 8192);
                    }
                }
                ContentValues published = new ContentValues();
                published.put("is_pending", Integer.valueOf(0));
                getContentResolver().update(uri, published, null, null);
            } catch (Exception e) {
                // Drop the half-written entry.
                try {
                    getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                }
                // The original exception is rethrown after the cleanup, so runPublishDownload
                // reports publish_failed with its message.
                throw e;
            }
            return MapsKt.mapOf(TuplesKt.to("uri", uri.toString()), TuplesKt.to("displayPath", displayPath));
        }
        // The folder comes from relativePath without its Download/ prefix, placed under the
        // public Downloads directory and created when absent.
        String folder = StringsKt.removePrefix(relativePath, "Download/");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dest = new File(dir, fileName);
        // An existing file of the same name is deleted first, so the copy replaces it.
        if (dest.exists()) {
            dest.delete();
        }
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(dest)) {
            ByteStreamsKt.copyTo(in, out, 8192);
        }
        // The scan callback arrives on another thread; the one-element array carries its URI back
        // and the latch waits for it.
        Uri[] scannedUri = new Uri[1];
        CountDownLatch latch = new CountDownLatch(1);
        MediaScannerConnection.scanFile(this, new String[]{dest.getAbsolutePath()}, new String[]{mimeType},
            (path, uri) -> onMediaScanned(scannedUri, latch, path, uri));
        // The wait is capped at 5 seconds; a late or failed scan leaves scannedUri[0] null and the
        // reply's uri null, while the copied file stays in place.
        latch.await(5L, TimeUnit.SECONDS);
        Uri scanned = scannedUri[0];
        return MapsKt.mapOf(TuplesKt.to("uri", scanned != null ? scanned.toString() : null),
            TuplesKt.to("displayPath", displayPath));
    }

    public static final void onMediaScanned(Uri[] scannedUri, CountDownLatch latch, String path, Uri uri) {
        // The URI is stored before countDown, so the waiting thread sees it once await returns.
        scannedUri[0] = uri;
        latch.countDown();
    }

    /** Reads at most 1 MiB of a document as text. */
    public final String readTextFile(String documentUri) throws IOException {
        // A null stream throws, which runReadTreeFileText reports as read_failed.
        InputStream input = getContentResolver().openInputStream(Uri.parse(documentUri));
        if (input == null) {
            throw new IllegalStateException("Could not open the file");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream stream = input) {
            byte[] chunk = new byte[8192];
            int read;
            // Each read asks for at most the bytes left under 1 MiB, so 128 full 8192-byte reads
            // reach the cap exactly and the loop stops; longer files are cut there without an
            // error.
            for (int total = 0; total < 1048576; total += read) {
                read = stream.read(chunk, 0, Math.min(8192, 1048576 - total));
                if (read < 0) {
                    break;
                }
                buffer.write(chunk, 0, read);
            }
        }
        byte[] bytes = buffer.toByteArray();
        // The String constructor replaces bytes that do not decode as UTF-8 instead of
        // throwing, including a character split at the cut.
        Charset charset = Charsets.UTF_8;
        return new String(bytes, charset);
    }

    /**
     * SAF directory listing for [treeUri], worker-thread only. Returns
     * name/uri/size/modified for files directly inside the tree.
     */
    public final List listTreeFiles(String treeUriString) {
            // A tree that cannot be resolved throws, which runListTreeFiles reports as
            // list_failed.
            DocumentFile tree = DocumentFile.fromTreeUri(
                this, Uri.parse(treeUriString));
            if (tree == null) {
                throw new IllegalStateException(
                    "Picked folder is no longer available");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            // Only direct children are listed; entries that are not files are skipped, and
            // nothing is descended into.
            DocumentFile[] children = tree.listFiles();
            for (DocumentFile child : children) {
                if (!child.isFile()) continue;
                // A null name becomes an empty string; size and modified are taken from length() and
                // lastModified().
                String name = child.getName();
                out.add(MapsKt.mapOf(
                    TuplesKt.to("name",
                        name != null ? name : ""),
                    TuplesKt.to("uri", child.getUri().toString()),
                    TuplesKt.to("size", (Number) child.length()),
                    TuplesKt.to("modified", (Number) child.lastModified())));
            }
            return out;
    }

    /** Copies [uriString] into [destPath]; returns the number of bytes copied. */
    public final long copyUriToFile(String uriString, String destPath)
            throws IOException {
            // Parent folders are created first; an existing file at destPath is overwritten by
            // FileOutputStream.
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = getContentResolver()
                     .openInputStream(Uri.parse(uriString))) {
                // A null stream throws before dest is opened, so no empty destination file is
                // created.
                if (in == null) {
                    throw new IllegalStateException(
                        "Could not open the file");
                }
                long copied = 0;
                try (FileOutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                        // copied counts every byte written, so on success the reply equals the
                        // destination's size.
                        copied += read;
                    }
                }
                return copied;
            }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Each change, entering or leaving, is pushed with the new state, but only once a handler
        // has been attached in configureFlutterEngine.
        if (pipChannel != null) {
            pipChannel.invokeMethod("onPipModeChanged", isInPictureInPictureMode);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Android 12+ enters PiP automatically through the params.
        if (autoPipEnabled && Build.VERSION.SDK_INT < 31) {
            enterPip();
        }
    }

    public final boolean enterPip() {
        // Returns false without PiP support; the framework throws for an aspect ratio outside its
        // allowed range, and that also becomes false.
        if (!isPipSupported()) return false;
        try {
            return enterPictureInPictureMode(buildPipParams());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Pure stream-copy remux into a fresh MP4; no re-encode. */
    public final boolean mergeVideoAudio(String videoPath, String audioPath, String outputPath) {
            // An earlier output is removed first, so a failed run cannot leave an old file that
            // would pass the final size check.
            File output = new File(outputPath);
            if (output.exists()) output.delete();
            MediaExtractor videoEx = new MediaExtractor();
            MediaExtractor audioEx = new MediaExtractor();
            MediaMuxer muxer = null;
            try {
                videoEx.setDataSource(videoPath);
                audioEx.setDataSource(audioPath);
                int videoTrack = -1;
                // The first video track of the video file and the first audio track of the audio
                // file are used; any others are ignored.
                for (int i = 0; i < videoEx.getTrackCount(); i++) {
                    MediaFormat f = videoEx.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime == null) mime = "";
                    if (mime.startsWith("video/")) {
                        videoTrack = i;
                        break;
                    }
                }
                int audioTrack = -1;
                for (int i = 0; i < audioEx.getTrackCount(); i++) {
                    MediaFormat f = audioEx.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime == null) mime = "";
                    if (mime.startsWith("audio/")) {
                        audioTrack = i;
                        break;
                    }
                }
                // Either track absent gives false before the muxer is created.
                if (videoTrack < 0 || audioTrack < 0) return false;
                videoEx.selectTrack(videoTrack);
                audioEx.selectTrack(audioTrack);
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Tracks are added before start, as the muxer requires; video takes the first
                // muxer track.
                int vOut = muxer.addTrack(videoEx.getTrackFormat(videoTrack));
                int aOut = muxer.addTrack(audioEx.getTrackFormat(audioTrack));
                muxer.start();
                // All video samples are written before any audio sample.
                copyTrackSamples(videoEx, muxer, vOut, videoEx.getTrackFormat(videoTrack));
                copyTrackSamples(audioEx, muxer, aOut, audioEx.getTrackFormat(audioTrack));
                muxer.stop();
                // stop finishes the container; success also requires a non-empty output file.
                return output.exists() && output.length() > 0;
            } catch (Exception e) {
                // Any failure deletes the partial output and returns false.
                try {
                    output.delete();
                } catch (Exception ignored) {
                }
                return false;
            } finally {
                // Muxer and both extractors are released on every path, including the early false
                // return.
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    videoEx.release();
                } catch (Exception ignored) {
                }
                try {
                    audioEx.release();
                } catch (Exception ignored) {
                }
            }
    }

    public final boolean startSpeechRecognition(String language) {
            // With no recognition service the reply is false. Without the microphone grant the
            // prompt opens under request code 4722 and this call still returns false, so a later
            // start call is needed after the grant.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) return false;
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 4722);
                return false;
            }
            speechLanguage = language;
            // listening is set before the recognizer is created on the UI thread, because
            // startRecognizerOnMain returns at once while it is false.
            listening = true;
            MainActivity activity = this;
            runOnUiThread(() -> launchRecognizer(activity));
            return true;
    }

    public static final void launchRecognizer(MainActivity activity) {
        activity.startRecognizerOnMain();
    }

    // Restarts listening shortly after a session ends, while still active.
    public final void scheduleListeningRestart() {
        // The flag is checked when scheduling and again in restartListening, so a stop within the
        // 350 ms wait prevents the restart.
        if (!listening) return;
        MainActivity activity = this;
        new Handler(
            Looper.getMainLooper()).postDelayed(() -> restartListening(activity), 350L);
    }

    public static final void restartListening(MainActivity activity) {
        if (activity.listening) {
            activity.startRecognizerOnMain();
        }
    }

    public final void startRecognizerOnMain() {
        if (!listening) return;
        // Any previous recognizer is destroyed first, so only one instance listens at a time.
        if (speechRecognizer != null) speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            // Every error, including no match and timeouts, just restarts the session, keeping the
            // loop alive until stopSpeechRecognition.
            @Override public void onError(int error) {
                scheduleListeningRestart();
            }
            @Override public void onEvent(int eventType, Bundle params) {}
            @Override public void onResults(Bundle results) {
                ArrayList<String> hits = results != null
                    ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
                // Only the top hypothesis is used; empty text, or blank text, is not
                // sent.
                String best = hits != null && !hits.isEmpty() ? hits.get(0) : null;
                if (best == null) best = "";
                if (!StringsKt.isBlank(best) && speechChannel != null) {
                    speechChannel.invokeMethod("speechResult",
                        MapsKt.mapOf(TuplesKt.to("text", best), TuplesKt.to("final", true)));
                }
                // Each finished session schedules a restart, which gives continuous listening.
                scheduleListeningRestart();
            }
            // Partial hits are sent with final false and do not restart anything.
            @Override public void onPartialResults(Bundle partialResults) {
                ArrayList<String> hits = partialResults != null
                    ? partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
                String best = hits != null && !hits.isEmpty() ? hits.get(0) : null;
                if (best == null) best = "";
                if (!StringsKt.isBlank(best) && speechChannel != null) {
                    speechChannel.invokeMethod("speechResult",
                        MapsKt.mapOf(TuplesKt.to("text", best), TuplesKt.to("final", false)));
                }
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguage);
        // Partial results are requested so text can appear while the user speaks; one result is
        // enough because only the first is read.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            speechRecognizer.startListening(intent);
        } catch (Exception e) {
            // A failed start also schedules a retry after 350 ms while listening stays true.
            scheduleListeningRestart();
        }
    }

    public final void stopSpeechRecognition() {
            // listening goes false at once, so callbacks and delayed restarts that run afterwards
            // do nothing.
            listening = false;
            MainActivity activity = this;
            runOnUiThread(() -> destroyRecognizer(activity));
    }

    public static final void destroyRecognizer(MainActivity activity) {
        // Errors from stopListening are ignored, so destroy still runs and the field is cleared.
        try {
            SpeechRecognizer recognizer = activity.speechRecognizer;
            if (recognizer != null) {
                recognizer.stopListening();
            }
        } catch (Exception ignored) {
        }
        SpeechRecognizer recognizer = activity.speechRecognizer;
        if (recognizer != null) {
            recognizer.destroy();
        }
        activity.speechRecognizer = null;
    }

    /** Launchable apps, one entry per package. */
    public final List listInstalledApps() {
            PackageManager pm = getPackageManager();
            // Only activities in the launcher category are queried, so apps without a launcher
            // entry are not listed.
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolved = pm.queryIntentActivities(
                launcher, PackageManager.MATCH_ALL);
            // Packages with several launcher activities resolve more than once; the set keeps the
            // first hit and skips the rest, preserving query order.
            Set<String> seen = new LinkedHashSet<>();
            List<Map<String, Object>> out = new ArrayList<>();
            for (ResolveInfo info : resolved) {
                String pkg = info.activityInfo != null
                    ? info.activityInfo.packageName : null;
                if (pkg == null || !seen.add(pkg)) continue;
                ApplicationInfo app;
                try {
                    app = pm.getApplicationInfo(pkg, 0);
                } catch (Exception e) {
                    // A package whose info cannot be read is left out rather than failing the
                    // whole list.
                    continue;
                }
                String label;
                try {
                    // When the label cannot be read, the package name stands in for it.
                    label = pm.getApplicationLabel(app).toString();
                } catch (Exception e) {
                    label = pkg;
                }
                // Each entry has package, label, system (true when FLAG_SYSTEM is set) and own
                // (true for this app's package).
                out.add(MapsKt.mapOf(
                    TuplesKt.to("package", pkg),
                    TuplesKt.to("label", label),
                    TuplesKt.to("system",
                        (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0),
                    TuplesKt.to("own", Intrinsics.areEqual(
                        pkg, getPackageName()))));
            }
            return out;
    }

    /**
     * Returns unknown when the service or capabilities cannot be read, none with no active
     * network, and wifi ahead of mobile when a network reports both transports.
     */
    public final String getNetworkType() {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            Network network = cm.getActiveNetwork();
            if (network == null) return "none";
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return "unknown";
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    ? "mobile"
                    : "other";
    }

    public final boolean isWifiConnected() {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
            // Any failed lookup yields false; only the Wi-Fi transport counts.
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** Current Wi-Fi SSID, or null when it is not known. */
    public final String getCurrentSsid() {
            try {
                // The Wi-Fi service is taken from the application context; any exception below
                // returns null.
                Object service = getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
                WifiManager wifi = service instanceof WifiManager
                    ? (WifiManager) service : null;
                if (wifi == null) return null;
                WifiInfo info = wifi.getConnectionInfo();
                String ssid = info != null ? info.getSSID() : null;
                if (ssid == null) return null;
                // Android reports <unknown ssid> without location access or when no SSID is known,
                // and such values return null; other SSIDs are passed on as given, often wrapped
                // in double quotes.
                if (Intrinsics.areEqual(
                        ssid, "<unknown ssid>") ||
                    Intrinsics.areEqual(ssid, "0x")) {
                    return null;
                }
                return ssid;
            } catch (Exception e) {
                return null;
            }
    }

    /** Returns whether fine location is granted; asks for it otherwise. */
    public final boolean requestLocationPermission() {
        // The prompt is asynchronous, so this returns the state before asking; a new grant shows
        // up only on a later call.
        boolean already =
            checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (!already) {
            requestPermissions(
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                4721);
        }
        return already;
    }

    /** Stream-copies the first video and first audio track into a fresh MP4. */
    public final boolean remuxToMp4(String inputPath, String outputPath) {
            // An earlier output is deleted first, so a failed run cannot leave an old file behind.
            File output = new File(outputPath);
            if (output.exists()) output.delete();
            List<MediaExtractor> extractors = new ArrayList<>();
            MediaMuxer muxer = null;
            try {
                // The probe only finds track indexes; it is kept in extractors so the finally
                // block releases it too.
                MediaExtractor probe = new MediaExtractor();
                extractors.add(probe);
                probe.setDataSource(inputPath);
                int videoTrack = -1;
                int audioTrack = -1;
                for (int i = 0; i < probe.getTrackCount(); i++) {
                    String mime = probe.getTrackFormat(i).getString(
                        MediaFormat.KEY_MIME);
                    if (mime == null) mime = "";
                    // The first video and the first audio track are taken; for tracks ordered
                    // audio then video this gives audioTrack 0 and videoTrack 1. The else keeps
                    // one track from filling both roles.
                    if (mime.startsWith("video/") && videoTrack < 0) {
                        videoTrack = i;
                    } else if (mime.startsWith("audio/") && audioTrack < 0) {
                        audioTrack = i;
                    }
                }
                // Only when neither track exists is the result false, so audio-only or video-only
                // input is still remuxed.
                if (videoTrack < 0 && audioTrack < 0) return false;
                muxer = new MediaMuxer(
                    outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Each track gets its own extractor.
                List<Triple> wired = new ArrayList<>();
                for (Number source : (List<Number>) CollectionsKt.listOf(new Number[]{videoTrack, audioTrack})) {
                    // A -1 index marks an absent track and is skipped.
                    int sourceTrack = source.intValue();
                    if (sourceTrack < 0) continue;
                    MediaExtractor ex = new MediaExtractor();
                    extractors.add(ex);
                    // Each track gets a separate extractor that reads its samples independently of
                    // the others.
                    ex.setDataSource(inputPath);
                    MediaFormat format = ex.getTrackFormat(sourceTrack);
                    // All tracks are added before start, as the muxer requires.
                    int muxTrack = muxer.addTrack(format);
                    ex.selectTrack(sourceTrack);
                    wired.add(new Triple(ex, Integer.valueOf(muxTrack), Integer.valueOf(sourceTrack)));
                }
                muxer.start();
                // Tracks are copied one after another, video first when present.
                for (Triple w : wired) {
                    MediaExtractor ex = (MediaExtractor) w.getFirst();
                    int muxTrack = ((Number) w.getSecond()).intValue();
                    MediaFormat format = ex.getTrackFormat(((Number) w.getThird()).intValue());
                    copyTrackSamples(ex, muxer, muxTrack, format);
                }
                muxer.stop();
                // stop finishes the container; an empty output still counts as failure.
                return output.exists() && output.length() > 0;
            } catch (Exception e) {
                // Never leave a broken or zero-byte output behind.
                try {
                    output.delete();
                } catch (Exception ignored) {
                }
                return false;
            } finally {
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception ignored) {
                    }
                }
                // Every extractor created, the probe included, is released even on an early
                // return.
                for (MediaExtractor extractor : extractors) {
                    try {
                        extractor.release();
                    } catch (Exception ignored) {
                    }
                }
            }
    }

    /** Pipes one selected track of [extractor] into [muxer] at [track]. */
    public final void copyTrackSamples(
        MediaExtractor extractor, MediaMuxer muxer,
        int track, MediaFormat format
    ) {
        // The buffer is 1 MiB, or the track's KEY_MAX_INPUT_SIZE when that is larger, for example
        // 2 MiB for a track declaring 2097152.
        int maxSize = 1 << 20;
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            maxSize = Math.max(
                maxSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        }
        ByteBuffer buffer = ByteBuffer.allocate(maxSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int sample;
        // readSampleData returns a negative value at end of stream, which ends the loop; the
        // caller must have selected the track beforehand.
        while ((sample = extractor.readSampleData(buffer, 0)) >= 0) {
            info.offset = 0;
            info.size = sample;
            info.presentationTimeUs = extractor.getSampleTime();
            // Only the sync flag is carried over, as the key-frame flag; other sample flags are
            // dropped.
            info.flags = (extractor.getSampleFlags()
                & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            // advance moves to the next sample only after the current one is written.
            extractor.advance();
        }
    }

    /** Opens the system install-unknown-apps screen for this package. */
    public final boolean openInstallSettings() {
        // Below Android 8 there is no per-app unknown-sources screen, so false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            Intent intent = new Intent(
                "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the OS will currently let this app launch a package
     * installer.
     */
    public final boolean canInstallPackages() {
        // Below Android 8 there is no per-app install grant to check, so true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            return getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks for the notification permission on Android 13+ when missing.
     * Returns whether it is granted right now.
     */
    public final boolean requestNotificationPermission() {
        // The prompt is asynchronous; the return still reflects the state before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !hasNotificationPermission()) {
            requestPermissions(
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                notificationRequestCode);
        }
        return hasNotificationPermission();
    }

    /**
     * Pure stream-copy extraction of the first audio track into a fresh
     * .m4a. Returns false when there is no audio track or it cannot be
     * muxed.
     */
    public final boolean extractAudioToM4a(String inputPath, String outputPath) {
            // An earlier output is deleted first; only the first audio track is used.
            File output = new File(outputPath);
            if (output.exists()) output.delete();
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = null;
            try {
                extractor.setDataSource(inputPath);
                int audioTrack = -1;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(
                        MediaFormat.KEY_MIME);
                    if (mime == null) mime = "";
                    if (mime.startsWith("audio/")) {
                        audioTrack = i;
                        break;
                    }
                }
                // No audio track gives false before the muxer is created.
                if (audioTrack < 0) return false;
                int format =
                    Build.VERSION.SDK_INT >= 36
                        ? 5
                        : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
                muxer = new MediaMuxer(outputPath, format);
                MediaFormat trackFormat = extractor.getTrackFormat(audioTrack);
                // The track is added before start, as the muxer requires.
                int muxTrack = muxer.addTrack(trackFormat);
                extractor.selectTrack(audioTrack);
                muxer.start();
                copyTrackSamples(extractor, muxer, muxTrack, trackFormat);
                muxer.stop();
                // Success also requires a non-empty output; any exception deletes the output and
                // returns false.
                return output.exists() && output.length() > 0;
            } catch (Exception e) {
                try {
                    output.delete();
                } catch (Exception ignored) {
                }
                return false;
            } finally {
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    extractor.release();
                } catch (Exception ignored) {
                }
            }
    }

    /** True iff the system would show notifications from this app. */
    public final boolean hasNotificationPermission() {
            // Below Android 13 there is no runtime notification permission, so true; a block set
            // by the user in settings is not checked here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
            return checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's notification settings (the app-details page before
     * Android 8). Returns whether the intent could be launched.
     */
    public final boolean openNotificationSettings() {
            try {
                Intent intent;
                // ACTION_APP_NOTIFICATION_SETTINGS exists from Android 8; older versions fall back
                // to the app details page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(
                        android.provider.Settings
                            .ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(
                            android.provider.Settings
                                .EXTRA_APP_PACKAGE,
                            getPackageName());
                } else {
                    intent = new Intent(
                        android.provider.Settings
                            .ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts(
                            "package", getPackageName(), null));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
    }

    /** Tells the user a download finished. Tapping opens the app. */
    public final boolean showCompletionNotification(
        int id, String title, String body) {
        // Without permission nothing is posted and false is returned.
        if (!hasNotificationPermission()) return false;
        try {
            // The launcher intent is preferred; MainActivity is the fallback when the package has
            // none.
            Intent launch = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
            if (launch == null) launch = new Intent(this, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using id as the request code keeps PendingIntents of different notifications apart,
            // and FLAG_UPDATE_CURRENT refreshes one with the same id. FLAG_IMMUTABLE is required
            // from Android 12.
            PendingIntent pending = PendingIntent.getActivity(
                this, id, launch,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, downloadsChannelId)
                : new Notification.Builder(this);
            // BigTextStyle shows the whole body when expanded; auto-cancel removes the
            // notification when tapped.
            Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
            NotificationManager nm = getSystemService(
                NotificationManager.class);
            // Posting with an id already shown replaces that notification.
            if (nm != null) nm.notify(id, notification);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tells the user an update is available. Tapping it reopens this
     * activity marked "open update".
     */
    public final boolean showUpdateNotification(int id, String title, String body) {
        if (!hasNotificationPermission()) return false;
        try {
            // An explicit MainActivity intent with CLEAR_TOP and SINGLE_TOP reaches a running
            // instance through onNewIntent, which pushes openUpdate; a fresh start stores the flag
            // in onCreate for getOpenUpdateRequest.
            Intent launch = new Intent(this, MainActivity.class);
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra("rdm_open_update", true);
            PendingIntent pending = PendingIntent.getActivity(
                this, id, launch,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, updatesChannelId)
                : new Notification.Builder(this);
            Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
            NotificationManager nm = getSystemService(
                NotificationManager.class);
            if (nm != null) nm.notify(id, notification);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Tells the user a download failed. Tapping opens the app. */
    public final boolean showFailureNotification(int id, String title, String body) {
        // Same steps as showCompletionNotification, but on the failed channel with the warning
        // icon.
        if (!hasNotificationPermission()) return false;
        try {
            Intent launch = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
            if (launch == null) launch = new Intent(this, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(
                this, id, launch,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, failedChannelId)
                : new Notification.Builder(this);
            Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
            NotificationManager nm = getSystemService(
                NotificationManager.class);
            if (nm != null) nm.notify(id, notification);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Ongoing playback notification with previous / play-pause / next actions. */
    public final boolean showAudioNotification(String title, boolean playing) {
        if (!hasNotificationPermission()) return false;
        try {
            // The audio_playback channel is created on every call at low importance, so the
            // notification makes no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.createNotificationChannel(new NotificationChannel("audio_playback", "Audio playback",
                        NotificationManager.IMPORTANCE_LOW));
                }
            }
            Intent launch = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
            if (launch == null) launch = new Intent(this, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 3910 serves as both the request code here and the notification id, and
            // hideAudioNotification cancels that id.
            PendingIntent pending = PendingIntent.getActivity(
                this, 3910, launch,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "audio_playback")
                : new Notification.Builder(this);
            // setOngoing(playing) makes the notification undismissable only while playing. Request
            // codes 1, 2 and 3 keep the three action broadcasts separate, since intents that
            // differ only in extras would otherwise share one PendingIntent.
            Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(pending)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, "Previous",
                    audioActionIntent(this, "previous", 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    playing ? "Pause" : "Play", audioActionIntent(this, "toggle", 2))
                .addAction(android.R.drawable.ic_media_next, "Next",
                    audioActionIntent(this, "next", 3))
                .build();
            NotificationManager nm = getSystemService(
                NotificationManager.class);
            if (nm != null) nm.notify(3910, notification);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Broadcast delivered back to this activity's audio receiver. */
    public static final PendingIntent audioActionIntent(MainActivity activity, String action, int requestCode) {
        Intent intent = new Intent("com.albetro.real_download_manager.AUDIO_ACTION");
        // setPackage makes the broadcast explicit to this app, so the non-exported receiver
        // registered in configureFlutterEngine receives it.
        intent.setPackage(activity.getPackageName());
        intent.putExtra("audioAction", action);
        return PendingIntent.getBroadcast(activity, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Copies the update APK (from [sourceUri], else from [sourcePath]) into
     * the cache and checks size and signature. Returns its package details,
     * or null when anything does not fit.
     */
    public final Map prepareUpdateApk(
        String sourceUri, String sourcePath, long expectedSize) {
            try {
                // The APK lands at rdm-update.apk in the cache, replacing any earlier copy.
                File target = new File(getCacheDir(), "rdm-update.apk");
                // A URI source wins; the path is used only when the URI is null or
                // blank, and must then be an existing file.
                if (sourceUri == null || StringsKt.isBlank(sourceUri)) {
                    if (sourcePath == null ||
                        StringsKt.isBlank(sourcePath) ||
                        !new File(sourcePath).isFile()) {
                        return null;
                    }

                    File source = new File(sourcePath);
                    // When the path already is the cache target, it is used as is instead of being
                    // copied onto itself.
                    if (source.getAbsolutePath().equals(
                        target.getAbsolutePath())) {
                        target = source;
                    } else {
                        FilesKt.copyTo(
                            source, target, true, 8192);
                    }
                } else {
                    Uri uri = Uri.parse(sourceUri);
                    // A null stream from the ContentResolver returns null.
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) return null;
                        try (FileOutputStream output = new FileOutputStream(target)) {
                            ByteStreamsKt.copyTo(input, output, 8192);
                        }
                    }
                }

                // Only positive sizes are checked: 0 or -1 skip the test, while 1000 against a
                // 999-byte copy returns null.
                if (expectedSize > 0 && target.length() != expectedSize) {
                    return null;
                }

                // getPackageArchiveInfo returns null for a file that is not a parsable APK.
                PackageInfo archive = getPackageManager().getPackageArchiveInfo(
                    target.getAbsolutePath(), 0);
                if (archive == null) return null;

                String absolutePath = target.getAbsolutePath();
                // The archive must be signed by the same certificates as the installed app, or no
                // details are returned.
                if (!hasMatchingSignature(absolutePath)) {
                    return null;
                }

                long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.getLongVersionCode()
                    : archive.versionCode;

                // The map holds packageName, versionCode, versionName (empty when absent) and
                // filePath, which installApk later opens.
                return MapsKt.mapOf(
                    TuplesKt.to("packageName", archive.packageName),
                    TuplesKt.to("versionCode", versionCode),
                    TuplesKt.to("versionName", archive.versionName != null
                        ? archive.versionName : ""),
                    TuplesKt.to("filePath", target.getAbsolutePath()));
            } catch (Exception e) {
                return null;
            }
    }

    /**
     * True iff the archive at [absolutePath] and the installed app have the
     * same, non-empty set of signing certificates.
     */
    public final boolean hasMatchingSignature(String absolutePath) {
        // API 28 and above read signing certificates, older versions the legacy signatures; the
        // same flag is used for both packages so the sets compare like for like.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive;
        try {
            archive = getPackageManager().getPackageArchiveInfo(
                absolutePath, flag);
        } catch (Exception e) {
            archive = null;
        }
        PackageInfo installed;
        try {
            installed = getPackageManager().getPackageInfo(
                getPackageName(), flag);
        } catch (Exception e) {
            installed = null;
        }

        Set<String> archiveSigners = getSigningCertHashes(archive);
        Set<String> installedSigners = getSigningCertHashes(installed);
        // Either set empty, for example after a failed lookup, means false; otherwise the sets
        // must be equal, so an archive signed by A against an app signed by A and B fails.
        if (archiveSigners.isEmpty() || installedSigners.isEmpty()) return false;
        return archiveSigners.equals(installedSigners);
    }

    /** SHA-256 hashes (hex) of every signing certificate in [pkg]. */
    public final Set<String> getSigningCertHashes(PackageInfo pkg) {
        // A null package short-circuits before any hashing.
        if (pkg == null) return SetsKt.emptySet();
        List<Signature> sigs;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo info = pkg.signingInfo;
                if (info == null) return SetsKt.emptySet();
                // From API 28 the certificates come from signingInfo; a null signingInfo
                // short-circuits the same way as a null package.
                Signature[] arr = info.getApkContentsSigners();
                sigs = arr != null ? ArraysKt.toList(arr) : CollectionsKt.emptyList();
            } else {
                Signature[] arr = pkg.signatures;
                sigs = arr != null ? ArraysKt.toList(arr) : CollectionsKt.emptyList();
            }

            List<String> hashes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sigs, 10));
            for (Signature sig : sigs) {
                // A new MessageDigest per certificate, so no digest state carries over between
                // certificates.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
                // Each digest byte is formatted with %02X; negative bytes print as unsigned, so
                // -85 becomes AB and 10 becomes 0A, two hex digits per byte.
                String hex = ArraysKt.joinToString(
                    digest, "", "", "", -1, "...", digestByte -> String.format("%02X", digestByte));
                hashes.add(hex);
            }
            return CollectionsKt.toSet(hashes);
        } catch (Exception e) {
            // Any exception gives the same result as a null package, which hasMatchingSignature
            // treats as no match.
            return SetsKt.emptySet();
        }
    }

    /** Opens the prepared APK in the system installer. */
    public final Map installApk(String absolutePath) {
        // A path that is not a regular file is reported with ok false and the path in the error
        // text.
        File file = new File(absolutePath);
        if (!file.isFile()) {
            return MapsKt.mapOf(
                TuplesKt.to("ok", false),
                TuplesKt.to("error", "prepared APK file is missing: " + absolutePath));
        }

        Uri uri;
        try {
            // The authority is the package name plus .fileprovider; if no provider is declared
            // under it, getUriForFile throws and the error is returned.
            uri = FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            return MapsKt.mapOf(TuplesKt.to("ok", false), TuplesKt.to("error", formatError(e)));
        }

        // Try VIEW first, then INSTALL_PACKAGE when nothing handles VIEW.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(view);
            return MapsKt.mapOf(TuplesKt.to("ok", true), TuplesKt.to("error", null));
        } catch (ActivityNotFoundException ignored) {
            // No VIEW handler; fall through to INSTALL_PACKAGE.
        } catch (Exception e) {
            return MapsKt.mapOf(TuplesKt.to("ok", false), TuplesKt.to("error", formatError(e)));
        }

        // Reached only when no activity handles VIEW for the APK type.
        Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        installer.setDataAndType(uri, "application/vnd.android.package-archive");
        installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(installer);
            return MapsKt.mapOf(TuplesKt.to("ok", true), TuplesKt.to("error", null));
        } catch (Exception e) {
            return MapsKt.mapOf(TuplesKt.to("ok", false), TuplesKt.to("error", formatError(e)));
        }
    }

    /**
     * Returns a human-readable "ClassName: message" for [e], falling back to
     * the class name alone when the exception carries no message.
     */
    public final String formatError(Exception e) {
        // An IOException with message disk full gives IOException: disk full; a null message, or
        // a blank one, gives just IOException.
        String name = e.getClass().getSimpleName();
        String message = e.getMessage();
        if (message == null || StringsKt.isBlank(message)) {
            return name;
        }
        return name + ": " + message;
    }

    public final boolean isPipSupported() {
            // PiP needs Android 8 and the device feature; both checks must pass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public final void updatePipParams() {
            // From Android 12 the params carry the auto-enter flag, so they are pushed whenever
            // setAutoPip changes; earlier versions get params only in enterPip.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            if (!isPipSupported()) return;
            try {
                setPictureInPictureParams(buildPipParams());
            } catch (Exception ignored) {
            }
    }

    public final PictureInPictureParams buildPipParams() {
            // The ratio is width over height, so 16 and 9 give 16:9; setAutoEnterEnabled exists
            // only from Android 12.
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(aspectWidth, aspectHeight));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                b.setAutoEnterEnabled(autoPipEnabled);
            }
            return b.build();
    }

    public static final class Companion {
        public Companion() {}
    }
}
