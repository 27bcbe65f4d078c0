/*
 * Builds a three-button screen in code and asks CaptureService for its ready notification each
 * time the activity is created. Each button opens CaptureActivity with its own mode, the same way
 * the notification actions do. From API 33 on, it requests POST_NOTIFICATIONS when that permission
 * is missing. Once the permission is granted, it sends the ready request again.
 */
package com.zalleza.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 启动页：截图 / 录屏 / 悬浮球 三个按钮，和通知里的三个动作一样打开 CaptureActivity。
 * 打开时发出常驻「就绪」通知。
 */
public class MainActivity extends Activity {

    /**
     * Matched in onRequestPermissionsResult to recognise the notification request.
     */
    private static final int REQ_NOTIFY = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(button("截图", "auto"));
        root.addView(button("录屏", "record"));
        root.addView(button("悬浮球", "bubble"));
        setContentView(root);

        // Android 13+ 要先拿到通知权限，常驻通知才显示
        if (Build.VERSION.SDK_INT >= 33
                && PlatformApiHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            PlatformApiHelper.requestPermissions(this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFY);
        }
        // Sent even while the permission request is pending; if the user then refuses, nothing is
        // sent again and the notification stays hidden.
        postReady();
    }

    /**
     * mode is final because the anonymous listener captures it.
     */
    private Button button(String label, final String mode) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // No NEW_TASK flag is needed because an activity, not a service, starts it.
                Intent i = new Intent(MainActivity.this, CaptureActivity.class);
                i.putExtra(CaptureService.EXTRA_MODE, mode);
                startActivity(i);
            }
        });
        return b;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as not granted.
        if (requestCode == REQ_NOTIFY && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            postReady();
        }
    }

    /** 由 CaptureService 发出常驻「就绪」通知，发完它自己退出。截图/录屏中它已有前台通知，不再发。 */
    private void postReady() {
        // Skipped while a projection or recording is active so the service's current foreground
        // notification is not replaced; MainActivityTest checks that a running recording keeps its
        // stop button.
        if (CaptureService.PROJECTION_LIVE || CaptureService.RECORDING) return;
        Intent i = new Intent(this, CaptureService.class);
        i.setAction(CaptureService.ACTION_READY);
        startService(i);
    }
}
