/*
 * Keeps a foreground service alive with an ongoing low-importance notification showing a progress
 * label that opens MainActivity. The companion starts it with a label, sends a resume action,
 * stops it, and reads or writes the resume-on-boot flag in a private preferences file. The label
 * travels through the static field and the intent extra; onCreate posts the first notification and
 * every start command refreshes it. A resume command also brings MainActivity forward with a
 * fromResume extra.
 */
package com.albetro.real_download_manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DownloadService extends Service {
    public static volatile String currentLabel = "…";
    public static final DownloadCompanion companion = new DownloadCompanion(null);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // On API 26+ a service started with startForegroundService must call startForeground
        // promptly, so this runs on creation with the last known label.
        startForeground(4714, buildNotification(currentLabel));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Resume intents carry no label, so they fall back to the stored one.
        String label = intent != null ? intent.getStringExtra("label") : null;
        if (label == null) {
            label = currentLabel;
        }
        currentLabel = label;
        NotificationManager nm = (NotificationManager) getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(4714, buildNotification(label));
        }
        if (Objects.equals(intent != null ? intent.getAction() : null, "com.albetro.RESUME_DOWNLOADS")) {
            try {
                Intent i = new Intent(this, MainActivity.class).addFlags(805306368);
                i.putExtra("fromResume", true);
                // Launch failures, such as a background activity start being refused, are ignored
                // so the service keeps running.
                startActivity(i);
            } catch (Exception e) {
            }
        }
        // START_STICKY: the system may recreate the service after a kill and pass a null intent,
        // which the null checks above absorb.
        return 1;
    }

    public final Notification buildNotification(String label) {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(536870912);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 201326592);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "downloads_in_progress");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification build = builder.setContentTitle("Real Download Manager").setContentText(label).setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(pi).setOngoing(true).build();
        return build;
    }

    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NotificationManager.class);
            // Importance 2 is IMPORTANCE_LOW, so updates appear silently.
            NotificationChannel channel = new NotificationChannel("downloads_in_progress", "Downloads in progress", 2);
            channel.setDescription("Shown while downloads are running in the background");
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    public static final class DownloadCompanion {
        public DownloadCompanion() {
        }

        public DownloadCompanion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final void start(Context context, String label) {
            // Stored first so onCreate's initial notification shows this label even before
            // onStartCommand reads the extra.
            DownloadService.currentLabel = label;
            Intent i = new Intent(context, DownloadService.class);
            i.putExtra("label", label);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

        public final void resume(Context context) {
            Intent i = new Intent(context, DownloadService.class);
            i.setAction("com.albetro.RESUME_DOWNLOADS");
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

        public final void stop(Context context) {
            context.stopService(new Intent(context, DownloadService.class));
        }

        public final boolean isResumeOnBootEnabled(Context context) {
            // Mode 0 is MODE_PRIVATE; the flag defaults to false when never set.
            return context.getSharedPreferences("rdm_download_service", 0).getBoolean("resume_on_boot", false);
        }

        public final void setResumeOnBoot(Context context, boolean enabled) {
            // apply writes asynchronously, so the value is visible in memory immediately but may
            // not yet be on disk.
            context.getSharedPreferences("rdm_download_service", 0).edit().putBoolean("resume_on_boot", enabled).apply();
        }
    }
}
