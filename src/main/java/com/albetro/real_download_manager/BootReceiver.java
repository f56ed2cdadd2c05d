/*
 * On a boot-completed broadcast, restarts the download service in resume mode, but only when the
 * stored resume-on-boot preference is on.
 */
package com.albetro.real_download_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Objects.equals(intent == null ? null : intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        if (DownloadService.companion.isResumeOnBootEnabled(context)) {
            // Any failure to start the service here is swallowed, so the receiver never throws.
            try {
                DownloadService.companion.resume(context);
            } catch (Exception unused) {
            }
        }
    }
}
