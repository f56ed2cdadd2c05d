/*
 * The start: runs the real app with Robolectric as its host. It builds MainActivity through its
 * lifecycle, then plays the Dart side and the device from a list of steps, one a line, read from
 * the file named as the first argument, or from standard input when that is "-". After each step it
 * prints what the app sent to Dart and what the device now shows. The steps are listed in README.md.
 */
package com.albetro.real_download_manager.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.albetro.real_download_manager.MainActivity;
import com.android.externalstorage.FolderDocumentsProvider;
import com.android.providers.media.FolderMediaProvider;

import device.ShadowActivityClient;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The steps path travels as a system property because the runner builds the Start instance
     * itself and passes no arguments to run; with no argument it is "-", meaning standard input.
     */
    public static void main(String[] args) {
        // Robolectric's sandbox is entered through its runner, which then calls run below.
        System.setProperty("rdm.steps", args.length > 0 ? args[0] : "-");
        // Request.method limits the run to the single run method, so one app is launched per
        // process.
        org.junit.runner.Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when run ends without a JUnit failure; a failing step is caught
        // inside run and does not count, while an exception from launch or from opening or reading
        // the steps file does.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Uses the same default as main, so running this method directly under a JUnit runner
        // reads the steps from standard input.
        String source = System.getProperty("rdm.steps", "-");
        Start app = launch();
        try (BufferedReader in = new BufferedReader(source.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(source))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // Lines are trimmed first, so blank lines and lines starting with '#' are skipped
                // even when indented.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Each step is echoed after "> " and followed by its report lines indented two
                // spaces; a step that caused nothing prints only its echo.
                System.out.println("> " + line);
                // A failing step prints its exception and the loop goes on with the next line, so
                // one bad step does not end the run.
                try {
                    for (String out : app.step(line)) System.out.println("  " + out);
                } catch (Exception e) {
                    System.out.println("  step failed: " + e);
                }
            }
        }
    }

    /**
     * Set by launch; the intent and leave steps drive the activity's lifecycle through it.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * The engine's messenger: call sends through it and settle reads its sentToDart list.
     */
    public BinaryMessenger messenger;
    /**
     * Taken when the object is constructed, which happens inside the Robolectric sandbox.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running services keyed by full class name, in start order; an entry lives from its first
     * start until destroy removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Request code to the intent of each activity started for a result and not yet answered by a
     * result step.
     */
    private final Map<Integer, Intent> forResult = new HashMap<>();
    /**
     * Notification id to the summary last reported, so settle reports only notifications that are
     * new, changed or gone.
     */
    private final Map<Integer, String> shownNotifications = new HashMap<>();
    /**
     * Lines gathered since the last step returned; step hands them out and clears the list.
     */
    private final List<String> report = new ArrayList<>();
    /**
     * Request code to the Dart call whose handling started that activity, so a result step can
     * wait for that call's reply.
     */
    private final Map<Integer, BinaryMessenger.Reply> answeredBy = new HashMap<>();
    /**
     * Dart calls not yet answered, with their "channel method" label; insertion order fixes the
     * order in which their late replies are reported.
     */
    private final Map<BinaryMessenger.Reply, String> waiting = new LinkedHashMap<>();
    /**
     * Overlay texts at the last settle, compared against the current ones so only changes are
     * reported.
     */
    private List<String> shownOverlays = new ArrayList<>();
    /**
     * How many entries of the messenger's sentToDart list are already in the report, so each
     * message is reported once.
     */
    private int sentToDartSeen;
    /**
     * Last start id given to onStartCommand; it rises across all services, the first start getting
     * 1.
     */
    private int startId;
    /**
     * The picture-in-picture mode last dispatched to the activity.
     */
    private boolean inPip;

    /** Starts the app as the launcher would, with the given intent or a plain launch. */
    public static Start launch(Intent... launchIntent) {
        Start start = new Start();
        // Only the first of any given intents is used.
        start.controller = launchIntent.length > 0
            ? Robolectric.buildActivity(MainActivity.class, launchIntent[0])
            : Robolectric.buildActivity(MainActivity.class);
        // setup drives the activity through create, start, postCreate, resume and visible, so the
        // Flutter engine exists when its messenger is read on the next line.
        start.activity = start.controller.setup().get();
        start.messenger = start.activity.flutterEngine.getDartExecutor().getBinaryMessenger();
        // The manifest names no icon, so the device shows the system's default app icon.
        shadowOf(start.app.getPackageManager()).setApplicationIcon(start.app.getPackageName(),
            start.app.getDrawable(android.R.drawable.sym_def_app_icon));
        // The device's shared storage is this machine's disk.
        java.io.File storage = Environment.getExternalStorageDirectory();
        // Counts are in 4096-byte blocks, e.g. 100 GiB free becomes 26214400 free blocks; each
        // count is cast to int.
        long block = 4096;
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / block),
            (int) (storage.getFreeSpace() / block), (int) (storage.getUsableSpace() / block));
        // The device's MediaStore, over its shared storage.
        FolderMediaProvider.folder = storage;
        ProviderInfo media = new ProviderInfo();
        media.authority = FolderMediaProvider.AUTHORITY;
        media.packageName = "com.android.providers.media";
        media.name = FolderMediaProvider.class.getName();
        media.exported = true;
        // Creating it with this ProviderInfo registers it under FolderMediaProvider.AUTHORITY, so
        // resolver calls for that authority reach it.
        Robolectric.buildContentProvider(FolderMediaProvider.class).create(media);
        // Startup work is run and its report dropped, so the first step prints only what that step
        // caused.
        start.settle();
        start.report.clear();
        return start;
    }

    /** Sends a call from Dart and waits for the app's reply, running what it starts meanwhile. */
    public BinaryMessenger.Reply call(String channel, String method, Object arguments) {
        // Copy of the request codes already waiting, used to tell which ones this call adds.
        java.util.Set<Integer> before = new java.util.HashSet<>(forResult.keySet());
        // The channel gets the fixed prefix, e.g. channel "pip" with method "enterPip" goes to
        // "real_download_manager/pip".
        BinaryMessenger.Reply reply = messenger.send("real_download_manager/" + channel, method, arguments);
        // Up to 20 seconds of wall time, for replies the app finishes on a worker thread.
        long deadline = System.currentTimeMillis() + 20000;
        // A reply that waits for another screen's result comes in a later step.
        while (!reply.done && forResult.keySet().equals(before) && System.currentTimeMillis() < deadline) {
            // Each pass runs queued main-thread work and services, then sleeps 5 ms so worker
            // threads can progress.
            settle();
            if (!reply.done) sleep(5);
        }
        // One more settle reports what the last pass queued.
        settle();
        // An unanswered call is kept so that settle reports it, as "reply to channel method: ...",
        // in whichever later step its reply arrives.
        if (!reply.done) waiting.put(reply, channel + " " + method);
        // Codes that appeared since the snapshot belong to this call; a later "result" step for
        // such a code waits on this reply.
        for (Integer code : forResult.keySet()) {
            if (!before.contains(code)) answeredBy.put(code, reply);
        }
        return reply;
    }

    /** Runs one step and returns what it printed. */
    public List<String> step(String line) throws Exception {
        // The app's cache folder is made per run; steps name it as ${cache}.
        line = line.replace("${cache}", app.getCacheDir().getPath());
        // At most four words, so a JSON argument keeps its spaces: "call download_service
        // startService {"label": "2 running"}" gives the whole object as w[3].
        String[] w = line.split("\\s+", 4);
        // Everything after the first space, trimmed; empty for a one-word step such as leave.
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        PackageManager pm = app.getPackageManager();
        switch (w[0]) {
            case "call":
                // The JSON argument is optional; without it the call carries null, e.g. "call
                // bubble hideBubble".
                report.add("reply: " + call(w[1], w[2], w.length > 3 ? json(w[3]) : null));
                break;
            case "intent":
                // Delivers the intent to the running activity as a new intent instead of launching
                // it again.
                controller.newIntent(intent(new JSONObject(rest)));
                break;
            case "broadcast":
                app.sendBroadcast(intent(new JSONObject(rest)));
                break;
            case "sticky":
                app.sendStickyBroadcast(intent(new JSONObject(rest)));
                break;
            case "press": {
                // A tap on a notification's action button sends its pending intent.
                Notification n = shadowOf(notifications()).getNotification(Integer.parseInt(w[1]));
                n.actions[Integer.parseInt(w[2])].actionIntent.send();
                break;
            }
            case "result": {
                // Removing the entry lets each request be answered once; a second result for the
                // same code throws.
                Intent request = forResult.remove(Integer.parseInt(w[1]));
                if (request == null) throw new IllegalStateException("no activity waits for request " + w[1]);
                // An optional fourth word is the picked item's URI, sent as the result intent's
                // data.
                Intent data = w.length > 3 ? new Intent().setData(Uri.parse(w[3])) : null;
                // Only "ok" gives RESULT_OK; every other word gives RESULT_CANCELED.
                shadowOf(activity).receiveResult(request, w[2].equals("ok") ? Activity.RESULT_OK
                    : Activity.RESULT_CANCELED, data);
                // The app may read the picked file on a worker thread before it replies.
                BinaryMessenger.Reply reply = answeredBy.remove(Integer.parseInt(w[1]));
                // The wait ends when the reply arrives or after 20 seconds; with no call recorded
                // for the code there is nothing to wait for.
                for (long end = System.currentTimeMillis() + 20000; reply != null && !reply.done
                        && System.currentTimeMillis() < end; sleep(5)) {
                    settle();
                }
                break;
            }
            case "permission": {
                // Answers the activity's latest permission request; when none was made this throws
                // and the step fails.
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                // The grant or denial is also stored on the application, so later permission
                // checks agree with the answer.
                if (w[1].equals("grant")) shadowOf(app).grantPermissions(asked.requestedPermissions);
                else shadowOf(app).denyPermissions(asked.requestedPermissions);
                // Every requested permission gets the same result.
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, w[1].equals("grant") ? PackageManager.PERMISSION_GRANTED
                    : PackageManager.PERMISSION_DENIED);
                // The system answers through the activity's result dispatch for permission requests.
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                    asked.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    asked.requestCode, Activity.RESULT_OK, answer);
                break;
            }
            case "grant":
                // Grants without any request or callback, e.g. "grant
                // android.permission.POST_NOTIFICATIONS"; several names may follow, separated by
                // spaces.
                shadowOf(app).grantPermissions(rest.split("\\s+"));
                break;
            case "network":
                // The kind is wifi, mobile or none; the optional third word is the SSID.
                network(w[1], w.length > 2 ? w[2] : null);
                break;
            case "battery":
                // The device's sticky battery broadcast, which batteryState reads.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra("level", Integer.parseInt(w[1])).putExtra("scale", Integer.parseInt(w[2]))
                    .putExtra("status", Integer.parseInt(w[3])));
                break;
            case "app":
                // Words are package, label and, optionally, "system" to mark a system app.
                installApp(w[1], w[2], w.length > 3 && w[3].equals("system"));
                break;
            case "apk": {
                // Split fully into path, package, version code, version name and key alias.
                String[] a = line.split("\\s+");
                java.io.File apk = makeApk(new java.io.File(a[1]), a[2], Integer.parseInt(a[3]), a[4], a[5]);
                report.add("apk made: " + apk.getPath() + ", " + apk.length() + " bytes");
                break;
            }
            case "signer":
                // The certificate the installed app was signed with, as the device's package manager holds it.
                shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                    new SigningInfo(1, List.of(certificate(w[1])), null, null);
                break;
            case "documents":
                // The folder is created when absent.
                serveDocuments(new java.io.File(w[1]));
                break;
            case "track": {
                // A track of a media file as the device's extractor reads it; its samples are the
                // given text, which is also added to the file itself.
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, w[2]);
                byte[] samples = w[3].getBytes();
                // The samples are the text's bytes in the platform charset; the file is created
                // when absent and those bytes appended.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(w[1]), format, samples);
                java.nio.file.Files.write(java.nio.file.Path.of(w[1]), samples, java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
                break;
            }
            case "frame": {
                // The device's frame of a video at a time in microseconds, one solid colour.
                String[] a = line.split("\\s+");
                // Words are the file path, the time in microseconds, width, height and colour.
                ShadowMediaMetadataRetriever.addFrame(a[1], Long.parseLong(a[2]), bitmap(a[3], a[4], a[5]));
                break;
            }
            case "image": {
                // A real PNG image file of one solid colour.
                String[] a = line.split("\\s+");
                // Words are the output path, width, height and colour.
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(a[1])) {
                    bitmap(a[2], a[3], a[4]).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            }
            case "overlay":
                // Only "on" turns a switch on here and in the pip and secure steps; any other word
                // turns it off.
                ShadowSettings.setCanDrawOverlays(w[1].equals("on"));
                break;
            case "pip":
                shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, w[1].equals("on"));
                break;
            case "secure":
                // Keyguard and device are marked secure or not together.
                shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(w[1].equals("on"));
                shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(w[1].equals("on"));
                break;
            case "recognizer":
                installRecognizer();
                break;
            case "speech":
                // Splitting into three parts keeps the text's spaces: "speech final hallo welt"
                // gives "hallo welt"; for an error the text is the error code.
                speech(w[1], w.length > 2 ? line.split("\\s+", 3)[2] : "");
                break;
            case "leave": {
                // Runs the activity's user-leave callback before the picture-in-picture check
                // below.
                controller.userLeaving();
                // The system enters PiP on leaving when the params the app last set ask for it.
                PictureInPictureParams params = ShadowActivityClient.pipParams.get(activity.getActivityToken());
                if (params != null && params.isAutoEnterEnabled()
                        && pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    activity.enterPictureInPictureMode(params);
                }
                break;
            }
            case "wait":
                // Advances the main looper's clock by that many milliseconds, running each delayed
                // task that falls due, e.g. a task posted for 60000 ms runs on "wait 60000".
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
                break;
            default:
                // The step fails; run prints the error and goes on.
                throw new IllegalArgumentException("unknown step: " + line);
        }
        // The step's effects are collected before the report is copied out and emptied.
        settle();
        List<String> out = new ArrayList<>(report);
        report.clear();
        return out;
    }

    /** Lets the main thread run what is queued and records what the app did. */
    public void settle() {
        // Idling may start or stop services and running them may queue more main-thread work, so
        // this repeats until a round changes no service, at most 10 rounds.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runServices()) break;
        }
        if (activity.isInPictureInPictureMode() != inPip) {
            // The system reports the mode change once the window has moved.
            inPip = !inPip;
            // inPip flips first, so the change is dispatched once and a later settle with the same
            // mode sends nothing.
            activity.onPictureInPictureModeChanged(inPip, activity.getResources().getConfiguration());
        }
        // Calls still pending from earlier steps are reported and dropped once done, in the order
        // they were made.
        for (Iterator<Map.Entry<BinaryMessenger.Reply, String>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BinaryMessenger.Reply, String> e = it.next();
            if (e.getKey().done) {
                report.add("reply to " + e.getValue() + ": " + e.getKey());
                it.remove();
            }
        }
        List<String> overlays = overlays();
        // Reported only when the texts differ, e.g. "overlays shown: [3 running]" and later
        // "overlays shown: []" after hiding.
        if (!overlays.equals(shownOverlays)) report.add("overlays shown: " + overlays);
        shownOverlays = overlays;
        List<String> sent = messenger.sentToDart;
        while (sentToDartSeen < sent.size()) report.add("to dart: " + sent.get(sentToDartSeen++));
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : shadowOf(notifications()).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // Summary form is "[channel] title / text" plus " actions N" when actions exist, e.g.
            // "[downloads_complete] Done / a.zip".
            now.put(sbn.getId(), "[" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.actions == null ? "" : " actions " + n.actions.length));
        }
        // A notification reposted under a known id with a different summary is reported as posted
        // again; an unchanged one is not reported.
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(shownNotifications.get(e.getKey()))) {
                report.add("notification " + e.getKey() + " posted: " + e.getValue());
            }
        }
        // Ids that are no longer active are reported as cancelled.
        for (Integer id : shownNotifications.keySet()) {
            if (!now.containsKey(id)) report.add("notification " + id + " cancelled");
        }
        shownNotifications.clear();
        shownNotifications.putAll(now);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Permission-request activities are reported by the permissions asked instead of by
            // intent.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                report.add("permission asked: " + String.join(", ",
                    i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            report.add("activity started: " + describe(i));
        }
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            // A negative request code means no result is wanted, and permission requests are
            // answered by the permission step instead.
            if (r.requestCode < 0 || r.intent.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) continue;
            // The code then waits for a "result" step, e.g. "result 4714 ok".
            forResult.put(r.requestCode, r.intent);
            report.add("waiting for result " + r.requestCode);
        }
    }

    /** Runs started services as Android would and destroys stopped ones; true when any changed. */
    private boolean runServices() {
        boolean changed = false;
        // Start intents are delivered in order; a service is created on its first start only,
        // later starts reuse the same instance.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) {
                sc = Robolectric.buildService(serviceClass(name), i).create();
                services.put(name, sc);
                report.add("service started: " + name.substring(name.lastIndexOf('.') + 1));
            }
            // onStartCommand gets flags 0 and the next start id.
            sc.withIntent(i).startCommand(0, ++startId);
        }
        // Services stopped through stopService are destroyed.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; changed = true) {
            destroy(i.getComponent().getClassName());
        }
        // Iterates a copy of the names, since destroy removes entries from the map.
        for (String name : new ArrayList<>(services.keySet())) {
            // A service that stopped itself is destroyed here.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Destroys and reports a tracked service; an unknown name, such as stopService for a service
     * never started, does nothing.
     */
    private void destroy(String name) {
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc == null) return;
        sc.destroy();
        report.add("service stopped: " + name.substring(name.lastIndexOf('.') + 1));
    }

    /** The running service of that class, or null. */
    public Service service(Class<? extends Service> type) {
        // Services are tracked by class name, so this finds one only while it runs.
        ServiceController<? extends Service> sc = services.get(type.getName());
        return sc == null ? null : sc.get();
    }

    /** Texts of the views shown over other apps. */
    public List<String> overlays() {
        List<String> texts = new ArrayList<>();
        // Only TextViews among the window manager's views contribute, so other overlay views never
        // appear in the report.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * "none" leaves no active network and keeps the Wi-Fi info; any other kind makes one connected
     * network of that kind the default.
     */
    private void network(String kind, String ssid) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (kind.equals("none")) {
            shadowOf(cm).setDefaultNetworkActive(false);
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        boolean wifi = kind.equals("wifi");
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
            NetworkInfo.State.CONNECTED);
        // The id is the type plus 100, so mobile (type 0) gets 100 and Wi-Fi (type 1) gets 101;
        // the same kind always gets the same id.
        Network network = ShadowNetwork.newInstance(type + 100);
        shadowOf(cm).addNetwork(network, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // A fresh WifiInfo each time, so switching to mobile, or to Wi-Fi without an SSID, drops
        // the earlier SSID.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (wifi && ssid != null) shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    /**
     * Installs the package together with a launcher entry, so ACTION_MAIN queries with
     * CATEGORY_LAUNCHER find it; its activity is named package plus ".Main".
     */
    private void installApp(String packageName, String label, boolean system) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = packageName;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = packageName;
        ri.activityInfo.name = packageName + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        // A solid-colour icon, so an icon can be rendered for the package.
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.rgb(33, 150, 243)));
    }

    /**
     * The colour takes Color.parseColor forms such as "#ff0000" or "red".
     */
    private static Bitmap bitmap(String width, String height, String color) {
        Bitmap bitmap = Bitmap.createBitmap(Integer.parseInt(width), Integer.parseInt(height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor(color));
        return bitmap;
    }

    /** The device's documents provider, over a folder of this machine. */
    public void serveDocuments(java.io.File folder) {
        folder.mkdirs();
        FolderDocumentsProvider.folder = folder.getAbsoluteFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = FolderDocumentsProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Created with this ProviderInfo, so resolver calls for FolderDocumentsProvider.AUTHORITY
        // reach it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        ResolveInfo ri = new ResolveInfo();
        ri.providerInfo = info;
        // The resolve entry lets queries for DocumentsContract.PROVIDER_INTERFACE find this
        // provider.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), ri);
    }

    /**
     * One PKCS12 keystore in the temp directory, holding every key alias and left in place after
     * the run.
     */
    private static final String KEYS = System.getProperty("java.io.tmpdir") + "/rdm-keys.p12";

    /**
     * Makes a signed APK with Debian's aapt and the JDK's keytool and jarsigner. It targets SDK 29
     * because jarsigner writes the JAR (v1) signature alone, which the package manager no longer
     * takes from apps that target 30 or later.
     */
    public static java.io.File makeApk(java.io.File apk, String packageName, int versionCode, String versionName,
                                       String key) throws Exception {
        // The manifest goes into a fresh temporary directory, removed again after packaging.
        java.io.File manifest = new java.io.File(java.nio.file.Files.createTempDirectory("rdm-apk").toFile(), "AndroidManifest.xml");
        java.nio.file.Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
            + versionName + "\"><uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"29\"/><application/></manifest>");
        apk.getAbsoluteFile().getParentFile().mkdirs();
        // aapt packages the manifest alone against the framework resources; a non-zero exit fails
        // the step with aapt's output.
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", apk.getPath());
        manifest.delete();
        manifest.getParentFile().delete();
        // Makes sure the alias exists before jarsigner uses it.
        certificate(key);
        // Signs the APK in place with the alias named by key.
        run("jarsigner", "-keystore", KEYS, "-storepass", "rdm-keys", apk.getPath(), key);
        return apk;
    }

    /** The certificate of the named key, made on first use. */
    public static Signature certificate(String key) throws Exception {
        // A new KeyStore each call; load fills it from the file.
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        // A key pair is generated only when the store file is absent or lacks the alias; keytool
        // creates the file on first use.
        if (!new java.io.File(KEYS).isFile() || !load(keys).containsAlias(key)) {
            run("keytool", "-genkeypair", "-keystore", KEYS, "-storepass", "rdm-keys", "-alias", key, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + key);
        }
        // The store is loaded again after keytool ran; the Signature wraps the certificate's
        // encoded bytes.
        return new Signature(load(keys).getCertificate(key).getEncoded());
    }

    private static java.security.KeyStore load(java.security.KeyStore keys) throws Exception {
        try (java.io.FileInputStream in = new java.io.FileInputStream(KEYS)) {
            keys.load(in, "rdm-keys".toCharArray());
        }
        return keys;
    }

    private static void run(String... command) throws Exception {
        // Error output is merged into standard output and all of it is read before waiting, so a
        // tool that writes a lot cannot block on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(command[0] + " failed: " + out);
    }

    /**
     * Registers a service for RecognitionService.SERVICE_INTERFACE, the service
     * SpeechRecognizer.isRecognitionAvailable looks for.
     */
    private void installRecognizer() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.android.speech";
        ri.serviceInfo.name = "com.android.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    private void speech(String kind, String text) {
        // Results go to the recognizer the app created last; if it created none, the step fails.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null) throw new IllegalStateException("no recognizer listens");
        Bundle results = new Bundle();
        // A single hypothesis holding the given text.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        switch (kind) {
            case "partial":
                shadowOf(recognizer).triggerOnPartialResults(results);
                break;
            case "final":
                shadowOf(recognizer).triggerOnResults(results);
                break;
            default:
                // Any kind other than partial or final reports an error, parsing the text as its
                // code, e.g. "speech error 7".
                shadowOf(recognizer).triggerOnError(Integer.parseInt(text));
        }
    }

    private static String describe(Intent i) {
        // A chooser is described together with the intent it offers, giving "action=...CHOOSER ...
        // of (action=...SEND ...)".
        Intent shown = Intent.ACTION_CHOOSER.equals(i.getAction())
            ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : null;
        String text = "action=" + i.getAction() + " data=" + i.getData() + " type=" + i.getType();
        if (i.getComponent() != null) text += " component=" + i.getComponent().getShortClassName();
        if (i.hasExtra(Intent.EXTRA_STREAM)) text += " stream=" + i.getExtras().get(Intent.EXTRA_STREAM);
        return shown == null ? text : text + " of (" + describe(shown) + ")";
    }

    /** Builds an intent from {action, type, data, package, extras}. */
    public static Intent intent(JSONObject o) throws Exception {
        // Without an "action" key the intent's action is null.
        Intent i = new Intent(o.optString("action", null));
        // data with an optional type sets both; type alone sets only the type.
        if (o.has("data")) i.setDataAndType(Uri.parse(o.getString("data")), o.optString("type", null));
        else if (o.has("type")) i.setType(o.getString("type"));
        if (o.has("package")) i.setPackage(o.getString("package"));
        JSONObject extras = o.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = extras.get(key);
                if (v instanceof Boolean) i.putExtra(key, (Boolean) v);
                else if (v instanceof Integer) i.putExtra(key, (Integer) v);
                else if (v instanceof Long) i.putExtra(key, (Long) v);
                else i.putExtra(key, String.valueOf(v));
            }
        }
        return i;
    }

    /** JSON text to the values a Flutter codec delivers: Map, List, String, Integer or Long, Double, Boolean. */
    public static Object json(String text) throws Exception {
        // Wrapping the text in brackets lets a bare scalar such as true, 5 or "x" parse; get(0)
        // takes it back out.
        return plain(new JSONArray("[" + text + "]").get(0));
    }

    private static Object plain(Object v) throws Exception {
        // JSON null becomes Java null; objects and arrays are converted recursively, and
        // LinkedHashMap keeps key order.
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject o = (JSONObject) v;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(o.get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(plain(((JSONArray) v).get(i)));
            return list;
        }
        return v;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
