/*
 * Covers the floating ball from outside: the overlay permission, a tap, hiding during a shot, and
 * a long press. windows() filters the shadow window manager's views down to overlay windows, which
 * is how each test sees whether a ball is on screen. showBall grants the overlay permission, opens
 * bubble mode, delivers the resulting service start and returns the first overlay. Tests that take
 * a shot combine the ball with AppTest's allow, showFrame and idle helpers to drive consent,
 * frames and the main looper clock.
 */
package com.zalleza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class BubbleTest extends AppTest {

    /** The windows shown over other apps. */
    private List<View> windows() {
        List<View> overlays = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            // Only TYPE_APPLICATION_OVERLAY windows count, so these checks see the ball only on
            // API 26 or later, where BubbleService picks that type.
            if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(v);
        }
        return overlays;
    }

    private View showBall() {
        // Without this grant, CaptureActivity only opens the settings page and no service starts.
        ShadowSettings.setCanDrawOverlays(true);
        openCapture("bubble");
        deliverStarts();
        // get(0) throws if no ball was added.
        return windows().get(0);
    }

    @Test public void bubbleNeedsOverlayPermissionAndShowsOneBall() {
        openCapture("bubble");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.zalleza.webview", settings.getDataString());
        // No service start is queued, so BubbleService never ran and no window exists.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(windows().isEmpty());

        showBall();
        // A second bubble request reaches the running service, which finds ball already set and
        // adds nothing.
        openCapture("bubble");
        deliverStarts();
        assertEquals(1, windows().size());
        int flags = ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
    }

    @Test public void tapShootsWhenArmedElseOpensConsent() {
        View ball = showBall();
        // Before any consent PROJECTION_LIVE is false, so the tap opens CaptureActivity in auto
        // mode from the service, hence the NEW_TASK flag.
        ball.performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("auto", i.getStringExtra(CaptureService.EXTRA_MODE));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        allow(openCapture("auto"));
        idle(3000);   // the arming shot finds no frame
        // PROJECTION_LIVE is now set, so the tap queues ACTION_SHOT directly; the frame and 900 ms
        // that follow produce exactly one insert.
        ball.performClick();
        deliverStarts();
        showFrame(0xFF2266AA);
        idle(900);
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test public void ballIsHiddenDuringShotAndBackAfter1200ms() {
        View ball = showBall();
        allow(openCapture("auto"));
        // Time then reaches 2099 ms with the ball still hidden and 2100 ms with it visible, so the
        // 1200 ms hide starts 900 ms after consent.
        idle(900);
        assertEquals(View.INVISIBLE, ball.getVisibility());
        idle(1199);
        assertEquals(View.INVISIBLE, ball.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test public void longPressRemovesBall() {
        // Long press calls stopSelf; deliverStarts then destroys the self-stopped service, whose
        // onDestroy removes the window.
        showBall().performLongClick();
        deliverStarts();
        assertTrue(windows().isEmpty());
    }
}
