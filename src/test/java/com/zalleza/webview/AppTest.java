package com.zalleza.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Looper;

import com.zalleza.webview.host.ProjectionGrant;
import com.zalleza.webview.host.ScreenFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the tests: each service the app starts runs as one live instance,
 * a service that stops itself is destroyed, and screen-capture consent is answered by the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenFrames.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<CaptureService> capture;
    protected ServiceController<BubbleService> bubble;
    private int startId;

    @Before public void resetFlags() {
        CaptureService.PROJECTION_LIVE = false;
        CaptureService.RECORDING = false;
    }

    @After public void stopServices() {
        if (capture != null) capture.destroy();
        if (bubble != null) bubble.destroy();
    }

    /** Delivers every service start the app asked for, then runs what is due on the main looper. */
    protected void deliverStarts() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(BubbleService.class.getName())) {
                bubble = start(bubble, BubbleService.class, i);
            } else {
                capture = start(capture, CaptureService.class, i);
            }
        }
        idle(0);
        if (bubble != null && shadowOf(bubble.get()).isStoppedBySelf()) { bubble.destroy(); bubble = null; }
        if (capture != null && shadowOf(capture.get()).isStoppedBySelf()) { capture.destroy(); capture = null; }
    }

    private <T extends Service> ServiceController<T> start(ServiceController<T> c, Class<T> type, Intent i) {
        if (c == null) c = Robolectric.buildService(type, i).create();
        return c.withIntent(i).startCommand(0, ++startId);
    }

    /** Opens CaptureActivity as the notification's action or a button does. */
    protected Activity openCapture(String mode) {
        Intent i = new Intent(app, CaptureActivity.class).putExtra(CaptureService.EXTRA_MODE, mode);
        return Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
    }

    /** The user allows capture on the consent screen that the activity asked for. */
    protected ProjectionGrant allow(Activity activity) {
        ProjectionGrant grant = new ProjectionGrant();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, grant.consentResult());
        deliverStarts();
        return grant;
    }

    /** The screen shows a frame of one colour on the armed projection's reader. */
    protected void showFrame(int argb) {
        ImageReader reader = ReflectionHelpers.getField(capture.get(), "reader");
        ScreenFrames.show(reader, argb);
        idle(0);
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    protected static String actionTitles(Notification n) {
        StringBuilder b = new StringBuilder();
        for (Notification.Action a : n.actions) b.append(a.title).append(' ');
        return b.toString().trim();
    }

    protected MediaRecorder recorder() {
        return ReflectionHelpers.getField(capture.get(), "recorder");
    }
}
