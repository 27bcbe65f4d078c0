/*
 * Shows a floating camera button over other apps while the service runs: a tap takes a screenshot,
 * and a long press stops the service so that onDestroy removes the button. The static ball field
 * is what ties the parts together. onStartCommand uses it to avoid a second window, hideForCapture
 * uses it to find the view to hide, and onDestroy uses it to find the view to remove. A tap sends
 * ACTION_SHOT straight to CaptureService when its PROJECTION_LIVE flag is set, and otherwise opens
 * CaptureActivity in auto mode to ask for consent first.
 */
package com.zalleza.webview;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 悬浮球：点一下截图，长按关掉。截图时 CaptureService 调 hideForCapture 先把它藏起来。
 */
public class BubbleService extends Service {

    /** 正在显示的悬浮球；没有时为 null。只在主线程读写。 */
    private static View ball;
    /**
     * Set in showBall and used again in onDestroy to remove the same view from the same window
     * manager.
     */
    private WindowManager wm;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // ball is static, so a repeated start while a ball exists adds no second window;
        // BubbleTest expects exactly one overlay after bubble mode is opened twice.
        if (ball == null) showBall();
        // Not sticky, so if the process is killed the ball is not recreated on its own.
        return START_NOT_STICKY;
    }

    private void showBall() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // 48 dp in pixels, truncated by the cast; at density 1.5 this is 72 px per side.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        ImageView v = new ImageView(this);
        v.setImageResource(android.R.drawable.ic_menu_camera);
        v.setBackgroundColor(0xCC333333);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { shot(); }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                stopSelf();   // onDestroy 移除悬浮球
                return true;
            }
        });
        // Overlay windows must use TYPE_APPLICATION_OVERLAY from API 26 on, and older releases
        // take TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        wm.addView(v, lp);
        // Assigned only after addView returns, so if the add throws, ball stays null and a later
        // start tries again.
        ball = v;
    }

    /** 已授权时直接截图，否则打开 CaptureActivity 问一次屏幕授权。 */
    private void shot() {
        if (CaptureService.PROJECTION_LIVE) {
            Intent i = new Intent(this, CaptureService.class);
            i.setAction(CaptureService.ACTION_SHOT);
            startService(i);
        } else {
            Intent i = new Intent(this, CaptureActivity.class);
            // Needed because the activity is started from a service context, which has no task of
            // its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(CaptureService.EXTRA_MODE, "auto");
            startActivity(i);
        }
    }

    /** 截图前把悬浮球藏起来，ms 毫秒后再显示；没有悬浮球时什么都不做。 */
    public static void hideForCapture(int ms) {
        // Copied to a local so the delayed runnable restores this exact view even if onDestroy
        // clears ball in the meantime.
        final View v = ball;
        if (v == null) return;
        v.setVisibility(View.INVISIBLE);
        // The restore is always posted to the main looper; nothing cancels it, so each call
        // schedules its own restore.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { v.setVisibility(View.VISIBLE); }
        }, ms);
    }

    @Override public void onDestroy() {
        if (ball != null) {
            // A failing removeView is swallowed so ball is still cleared and super.onDestroy still
            // runs.
            try { wm.removeView(ball); } catch (Exception ignore) { }
            ball = null;
        }
        super.onDestroy();
    }
}
