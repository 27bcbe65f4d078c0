/*
 * Passes permission checks, notification channel and builder creation, and foreground service
 * start and stop calls straight to the Android framework.
 */
package com.zalleza.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class PlatformApiHelper {

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
     */
    public static final int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    /**
     * The result arrives later in the activity's onRequestPermissionsResult, tagged with this
     * requestCode.
     */
    public static final void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static final NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static final Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * The type flags must fall within the foreground service types declared for this service in
     * the manifest.
     */
    public static final void startForeground(CaptureService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static final ComponentName startForegroundService(CaptureActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * Flags such as STOP_FOREGROUND_REMOVE decide whether the notification is also dismissed.
     */
    public static final void stopForeground(CaptureService service, int flags) {
        service.stopForeground(flags);
    }
}
