/*
 * Runs a foreground service that shows a small floating label over other apps and mirrors the same
 * text in an ongoing notification that opens MainActivity. Callers go through the companion's
 * start method, which stores the label in the shared static field and sends it in the intent;
 * onCreate builds the notification and bubble from that field, and each later start command
 * refreshes both and the activity timestamp. A repeating idle check on the main-thread handler
 * stops the service once updates cease, and onDestroy cancels the check and detaches the overlay.
 */
package com.albetro.real_download_manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BubbleService extends Service {
    /**
     * Shared across instances and the companion, so a recreated service starts with the last label
     * instead of a blank one.
     */
    public static volatile String currentLabel = "…";
    public static final BubbleCompanion companion = new BubbleCompanion(null);

    public final Handler handler;
    public final IdleCheckTask idleCheck;
    /**
     * Updated on create and on every start command; the idle check compares against it.
     */
    public long lastActiveTime;
    public TextView bubbleView;
    public WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public BubbleService() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        this.handler = mainHandler;
        this.idleCheck = new IdleCheckTask();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // The same notification ID is used in onStartCommand so label updates replace this
        // notification rather than adding another.
        startForeground(4713, buildNotification(currentLabel));
        showBubble(currentLabel);
        this.lastActiveTime = System.currentTimeMillis();
        // The first idle check runs 15 s after creation and then reschedules itself.
        this.handler.postDelayed(this.idleCheck, 15000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without a label, or a null intent, keeps the previous label.
        String label = intent != null ? intent.getStringExtra("label") : null;
        if (label == null) {
            label = currentLabel;
        }
        currentLabel = label;
        this.lastActiveTime = System.currentTimeMillis();
        TextView tv = this.bubbleView;
        if (tv != null) {
            tv.setText(label);
        }
        NotificationManager nm = (NotificationManager) getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(4713, buildNotification(label));
        }
        // START_NOT_STICKY: if the process is killed the system does not recreate the service.
        return 2;
    }

    @Override
    public void onDestroy() {
        // Cancelled first so no pending check fires after destruction.
        this.handler.removeCallbacks(this.idleCheck);
        TextView v = this.bubbleView;
        if (v != null) {
            try {
                WindowManager wm = this.windowManager;
                if (wm != null) {
                    wm.removeView(v);
                }
            } catch (Exception e) {
            }
        }
        // Cleared so later calls see no attached bubble.
        this.bubbleView = null;
        this.windowManager = null;
        super.onDestroy();
    }

    public final Notification buildNotification(String label) {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(536870912);
        // Flags are FLAG_UPDATE_CURRENT with FLAG_IMMUTABLE; the activity intent itself is
        // single-top so an existing top instance is reused.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 201326592);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "download_bubble");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification build = builder.setContentTitle("Real Download Manager").setContentText(label).setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(pi).setOngoing(true).build();
        return build;
    }

    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NotificationManager.class);
            // Importance 2 is IMPORTANCE_LOW, so the ongoing notification makes no sound.
            NotificationChannel channel = new NotificationChannel("download_bubble", "Download bubble", 2);
            channel.setDescription("Keeps the floating download bubble alive");
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    public final void showBubble(String label) {
        // Overlay windows need the "draw over other apps" permission on API 23+
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
            WindowManager wm = (WindowManager) getSystemService(WindowManager.class);
            if (wm != null) {
                // Stored before addView, so it is set even when attaching fails and bubbleView
                // stays null.
                this.windowManager = wm;
                TextView tv = new TextView(this);
                tv.setText(label);
                tv.setTextColor(-1);
                tv.setTextSize(13.0f);
                tv.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8));
                GradientDrawable canvasColors = new GradientDrawable();
                // Shape 0 is a rectangle; with the corner radius it becomes a rounded pill behind
                // white text.
                canvasColors.setShape(0);
                canvasColors.setCornerRadius((float) dpToPx(20));
                canvasColors.setColor(Color.rgb(0, 105, 95));
                canvasColors.setStroke(dpToPx(1), Color.argb(90, 255, 255, 255));
                tv.setBackground(canvasColors);
                tv.setOnClickListener(view -> onBubbleClicked(this, view));
                // TYPE_APPLICATION_OVERLAY on API 26+, TYPE_PHONE before it.
                int overlayType = Build.VERSION.SDK_INT >= 26 ? 2038 : 2002;
                // Wrap-content size, FLAG_NOT_FOCUSABLE so key input still goes to the app
                // underneath, translucent pixel format.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(-2, -2, overlayType, 8, -3);
                // TOP|END gravity, so x is measured in from the right edge and y down from the
                // top.
                params.gravity = 8388661;
                params.x = dpToPx(12);
                params.y = dpToPx(96);
                try {
                    wm.addView(tv, params);
                    // Assigned only after a successful add; a failed add leaves no view, and then
                    // label updates and removal are skipped.
                    this.bubbleView = tv;
                } catch (Exception e) {
                }
            }
        }
    }

    public static final void onBubbleClicked(BubbleService service, View view) {
        service.openMainActivity();
    }

    public final void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(805306368);
        startActivity(i);
    }

    public final int dpToPx(int dp) {
        // Truncates toward zero, e.g. 14 dp at density 2.75 gives 38.5, which becomes 38 px.
        return (int) (((float) dp) * getResources().getDisplayMetrics().density);
    }

    public static final class BubbleCompanion {
        public BubbleCompanion() {
        }

        public BubbleCompanion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final void start(Context context, String label) {
            // Set before the intent is sent so onCreate's first notification and bubble already
            // show this label.
            BubbleService.currentLabel = label;
            Intent i = new Intent(context, BubbleService.class);
            i.putExtra("label", label);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

        public final void stop(Context context) {
            context.stopService(new Intent(context, BubbleService.class));
        }
    }

    // Stops the service once no update has arrived for 90 seconds
    public final class IdleCheckTask implements Runnable {
        @Override
        public void run() {
            // With no updates after t=0, the checks at 15, 30, … s keep rescheduling until the gap
            // exceeds 90000 ms, so the service stops at the check near 90 s or, if that one lands
            // at exactly 90000 ms, at 105 s.
            if (System.currentTimeMillis() - BubbleService.this.lastActiveTime > 90000) {
                BubbleService.this.stopSelf();
            } else {
                BubbleService.this.handler.postDelayed(this, 15000);
            }
        }
    }
}
