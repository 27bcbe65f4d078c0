/*
 * Handles one request from a button, a notification action or the bubble, then finishes without
 * showing anything. Bubble mode checks the overlay permission and either opens that permission's
 * settings page or starts BubbleService. Auto and record modes skip consent when CaptureService's
 * static flags show a live projection or a running recording. Otherwise they ask for
 * screen-capture consent and forward the granted result. mode is read in onCreate and read again
 * in onActivityResult to choose the action.
 */
package com.zalleza.webview;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 无界面的中转页：按 EXTRA_MODE（auto / record / bubble）问屏幕授权，
 * 再把授权结果交给 CaptureService，或打开悬浮球，然后关闭。
 */
public class CaptureActivity extends Activity {

    /**
     * The only request this activity starts for a result, matched in onActivityResult.
     */
    private static final int REQ_CAPTURE = 1;
    private String mode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra(CaptureService.EXTRA_MODE);
        // mode is null when the extra is missing; equals is called on the literal, so null falls
        // through to the consent path.
        if ("bubble".equals(mode)) {
            // 悬浮球要先有「显示在其他应用上层」权限
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                // The package URI opens the page for this app only; BubbleService is not started,
                // so the user has to choose bubble again after granting.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } else {
                startService(new Intent(this, BubbleService.class));
            }
            finish();
            return;
        }
        // 已授权的截图投影 / 正在录屏：不再问授权
        if ("auto".equals(mode) && CaptureService.PROJECTION_LIVE) {
            sendToService(CaptureService.ACTION_SHOT);
            return;
        }
        // A record request while a recording runs acts as the stop toggle.
        if ("record".equals(mode) && CaptureService.RECORDING) {
            sendToService(CaptureService.ACTION_REC_OFF);
            return;
        }
        MediaProjectionManager mpm = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAPTURE);
    }

    private void sendToService(String action) {
        Intent i = new Intent(this, CaptureService.class);
        i.setAction(action);
        startService(i);
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused or cancelled consent starts nothing and only finishes, as CaptureTest checks.
        if (requestCode == REQ_CAPTURE && resultCode == RESULT_OK) {
            Intent i = new Intent(this, CaptureService.class);
            // record starts a recording; auto and any other mode arm the projection, so later auto
            // requests go straight to ACTION_SHOT.
            i.setAction("record".equals(mode) ? CaptureService.ACTION_REC_ON : CaptureService.ACTION_ARM);
            // resultCode is RESULT_OK on this branch; it travels with the consent data intent to
            // the service.
            i.putExtra(CaptureService.EXTRA_CODE, resultCode);
            i.putExtra(CaptureService.EXTRA_DATA, data);
            i.putExtra(CaptureService.EXTRA_MODE, mode);
            // 投影服务必须是前台服务
            if (Build.VERSION.SDK_INT >= 26) PlatformApiHelper.startForegroundService(this, i);
            else startService(i);
        }
        // Reached on every result, so the activity never stays open.
        finish();
    }
}
