/*
 * Checks the launch screen: its three buttons and their modes, and the ready notification that
 * CaptureService posts before stopping itself. It also covers the notification permission request
 * and confirms that opening the app leaves a running recording alone. buttons() reaches the button
 * column as the first child of the content frame. One test builds the service by hand from the
 * queued intent instead of using AppTest's deliverStarts, because deliverStarts destroys a
 * self-stopped service and clears its controller before isStoppedBySelf could be checked.
 */
package com.zalleza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ViewGroup buttons(MainActivity a) {
        // The content frame's first child is the root passed to setContentView.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void openingTheAppShowsButtonsAndPostsReadyNotification() throws Exception {
        ViewGroup root = buttons(launch());
        assertEquals(3, root.getChildCount());
        assertEquals("截图", ((Button) root.getChildAt(0)).getText().toString());
        assertEquals("录屏", ((Button) root.getChildAt(1)).getText().toString());
        assertEquals("悬浮球", ((Button) root.getChildAt(2)).getText().toString());

        Intent ready = shadowOf(app).getNextStartedService();
        // Built straight from the queued intent so the self-stop can be observed on this instance.
        ServiceController<CaptureService> c = Robolectric.buildService(CaptureService.class, ready).create().startCommand(0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // The ready notification is looked up by its id, because the service that posted it has
        // already stopped.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8801);
        assertEquals("截图 录屏 悬浮球", actionTitles(n));
        // The third action carries bubble mode, matching the third button.
        assertEquals("bubble", shadowOf(n.actions[2].actionIntent).getSavedIntent().getStringExtra(CaptureService.EXTRA_MODE));
        // Tapping the notification body opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void eachButtonOpensCaptureActivityWithItsMode() {
        ViewGroup root = buttons(launch());
        String[] modes = { "auto", "record", "bubble" };
        // Each click queues one activity start, read back in click order.
        for (int k = 0; k < 3; k++) {
            root.getChildAt(k).performClick();
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(modes[k], i.getStringExtra(CaptureService.EXTRA_MODE));
        }
    }

    @Test public void openingTheAppWhileRecordingKeepsRecording() {
        // A recording is running, so postReady returns early and queues no ACTION_READY.
        allow(openCapture("record"));
        launch();
        // Nothing stops the capture service, so its controller survives and it keeps the stop
        // action.
        deliverStarts();
        assertNotNull(capture);
        assertEquals("结束录屏", actionTitles(shadowOf(capture.get()).getLastForegroundNotification()));
    }

    @Test public void asksForNotificationsOnlyWithoutThemAndPostsAgainOnceGranted() {
        MainActivity a = launch();
        // A request is expected here, so these tests run at API 33 or later with the permission
        // not yet granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
        // Drops the ACTION_READY already queued by onCreate, so the check below sees only the one
        // sent after the grant.
        shadowOf(app).clearStartedServices();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(CaptureService.ACTION_READY, shadowOf(app).getNextStartedService().getAction());

        // With the permission held, a fresh launch must not ask again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }
}
