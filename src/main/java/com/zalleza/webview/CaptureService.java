/*
 * Turns a one-time screen-capture grant into screenshots and screen recordings, saved to the
 * shared gallery by a foreground service. onStartCommand dispatches on the intent action. READY
 * only posts the standing notification and stops. ARM mirrors the screen into an ImageReader whose
 * listener keeps the newest frame in cached under frameLock, and SHOT later saves that frame, or
 * the next one via pendingShot, as a PNG. REC_ON drives a separate projection into a MediaRecorder
 * writing an mp4 in the cache directory, and REC_OFF stops it and copies the file into the
 * gallery. foreground() must run before any projection is obtained, and the static PROJECTION_LIVE
 * and RECORDING flags mirror the screenshot projection and the recording state.
 */
package com.zalleza.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 截图 / 录屏前台服务：
 *  · 截图：一次屏幕授权后由 ImageReader 缓存最近一帧，截图时取出保存到相册。
 *  · 录屏：MediaRecorder 录到缓存目录的 mp4，结束后复制到相册/视频。
 */
public class CaptureService extends Service {

    /** 通知频道（低重要性） */
    private static final String CH_ID = "knip_capture";
    /**
     * One id is shared by the standing notification and every foreground notification, so each
     * post replaces the previous one instead of stacking.
     */
    private static final int N_ID = 8801;

    /**
     * Actions handled by onStartCommand. READY posts the notification and stops the service, SHOT
     * screenshots from an already armed projection, and REC_ON starts recording with the grant
     * carried in EXTRA_CODE and EXTRA_DATA.
     */
    public static final String ACTION_READY = "com.zalleza.webview.READY";
    public static final String ACTION_SHOT = "com.zalleza.webview.SHOT";
    public static final String ACTION_REC_ON = "com.zalleza.webview.REC_ON";

    // ==================== RECORDING ====================
    private MediaRecorder recorder;
    /**
     * Recording has its own projection and virtual display, apart from projection and vdisplay, so
     * stopping a recording stops only recProjection and leaves screenshots armed.
     */
    private MediaProjection recProjection;
    private VirtualDisplay recDisplay;
    /**
     * True only from a successful recorder.start() until stopRecording begins; it blocks a second
     * start and a second stop.
     */
    private boolean recording;
    /**
     * Absolute path of the mp4 being written in the cache directory; publishVideo copies it out
     * and then deletes it.
     */
    private String recPath;

    /**
     * Sent by the stop button of the recording notification through piService.
     */
    public static final String ACTION_REC_OFF = "com.zalleza.webview.REC_OFF";

    /**
     * Binding returns null, so every request reaches the service through onStartCommand intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Measures the real display size once, including system bars, so screenshot buffers and
     * recordings use the full physical resolution; the channel must exist before foreground()
     * posts on API 26+.
     */
    @Override public void onCreate() {
        super.onCreate();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        // Without a window manager, width, height and density keep their zero field defaults.
        if (wm != null) wm.getDefaultDisplay().getRealMetrics(m);
        sw = m.widthPixels; sh = m.heightPixels; sdpi = m.densityDpi;
        ensureChannel();
    }

    // =============================================================
    // 常驻「就绪」通知：截图 / 录屏 / 悬浮球 三个动作
    // =============================================================
    public static void postReadyNotification(Context ctx) {
        // Static, so any Context can post the standing notification without a service instance; it
        // therefore repeats the channel setup of ensureChannel. Every failure is swallowed, so a
        // call never throws.
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= 26) {
                // The channel is created only once; an existing channel is left as it is.
                if (nm.getNotificationChannel(CH_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(
                            CH_ID, "截图与录屏", NotificationManager.IMPORTANCE_LOW);
                    ch.setShowBadge(false);
                    nm.createNotificationChannel(ch);
                }
            }
            // The channel-id constructor is needed from API 26; older releases use the plain one
            // and have no channels.
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(ctx, CH_ID)
                    : new Notification.Builder(ctx);
            // The buttons open CaptureActivity with mode auto, record or bubble instead of
            // starting this service. Request codes 1 to 3, plus 9 for the body, keep each
            // PendingIntent distinct.
            b.setContentTitle("knip 截图 / 录屏")
                    .setContentText("点这里打开 App（或点下面按钮直接截图/录屏，首次问一次屏幕授权）")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setOngoing(true)
                    // 点通知本体打开 App
                    .setContentIntent(piAppStatic(ctx, 9))
                    .addAction(android.R.drawable.ic_menu_camera, "截图",
                            piActivityStatic(ctx, "auto", 1))
                    .addAction(android.R.drawable.presence_video_online, "录屏",
                            piActivityStatic(ctx, "record", 2))
                    .addAction(android.R.drawable.ic_menu_mylocation, "悬浮球",
                            piActivityStatic(ctx, "bubble", 3));
            nm.notify(N_ID, b.build());
        } catch (Exception ignore) { }
    }

    /**
     * Intents that differ only in extras would share one PendingIntent, and FLAG_UPDATE_CURRENT
     * would overwrite the mode, so each mode needs its own request code.
     */
    private static PendingIntent piActivityStatic(Context ctx, String mode, int code) {
        Intent i = new Intent(ctx, CaptureActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP drops any
        // activities above an existing CaptureActivity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_MODE, mode);
        return PendingIntent.getActivity(ctx, code, i, pendingFlags());
    }
    private static PendingIntent piAppStatic(Context ctx, int code) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, code, i, pendingFlags());
    }

    // =============================================================
    // 截图：一次授权后 ImageReader 缓存最近一帧，
    //   ACTION_SHOT 时取出位图保存到相册。
    // =============================================================
    public static final String ACTION_ARM = "com.zalleza.webview.ARM";

    /**
     * Extras of ARM and REC_ON: the result code and data intent of the screen grant, and the mode
     * that picks recording over screenshot.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_MODE = "mode";

    // ==================== PROJECTION / IMAGE ====================
    private MediaProjection projection;
    private VirtualDisplay vdisplay;
    private ImageReader reader;
    private int sw, sh, sdpi;
    /**
     * Guards cached. The image listener writes it, while grabShot, the projection callback and
     * onDestroy take or clear it. Every path that drops an Image closes it, so the reader, capped
     * at two images, keeps delivering frames.
     */
    private final Object frameLock = new Object();
    private Image cached;
    /**
     * Set by grabShot when no frame is cached. The listener then passes the next frame straight to
     * useImage, and a 2-second timer clears the flag if none comes.
     */
    private boolean pendingShot = false;   // 已点「截图」但本帧还没到 — 等下一帧

    /**
     * REC_OFF and SHOT are checked before ARM and REC_ON. An exception from any branch becomes a
     * toast, and every path except READY returns START_STICKY.
     */
    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
        // 失败时 toast 告诉用户原因
        try {
            String act = intent == null ? null : intent.getAction();
            if (ACTION_READY.equals(act)) {
                // 只发常驻通知，然后退出
                postReadyNotification(this);
                // READY never calls startForeground, so the service stops right after posting.
                stopSelf();
                return START_NOT_STICKY;
            }
            if (ACTION_REC_OFF.equals(act)) { stopRecording(); return START_STICKY; }
            if (ACTION_SHOT.equals(act)) {
                // Foreground is re-entered first, showing the recording notification if a
                // recording is running.
                foreground(buildNotification(recording));
                // grabShotDelayed raises any delay under 200 ms to 200, so 900 is used as given.
                grabShotDelayed(900);
                return START_STICKY;
            }
            if (ACTION_ARM.equals(act) || ACTION_REC_ON.equals(act)) {
                // A missing grant reaches getMediaProjection as code 0 and a null data intent; any
                // failure there ends in the toast below.
                int code = intent.getIntExtra(EXTRA_CODE, 0);
                Intent data = intent.getParcelableExtra(EXTRA_DATA);
                // REC_ON always records; ARM records too when its mode extra is record, and
                // otherwise arms screenshots.
                if (ACTION_REC_ON.equals(act) || "record".equals(intent.getStringExtra(EXTRA_MODE))) {
                    foreground(buildNotification(true));
                    startRecording(code, data);
                } else {
                    foreground(buildNotification(recording));
                    armProjection(code, data);   // 必须在 getMediaProjection 之前置前台
                    // 授权后立刻截一张
                    grabShotDelayed(900);
                }
                return START_STICKY;
            }
            // Any other action, including the null intent of a sticky restart, only keeps the
            // service in the foreground with the current notification.
            foreground(buildNotification(recording));
        } catch (Exception fatal) {
            toast("截图/录屏失败：" + fatal.getMessage());
        }
        return START_STICKY;
    }

    // ---------- Projection ----------
    private MediaProjection.Callback projCallback() {
        // When the screenshot projection stops, everything built on it is released and projection
        // is cleared, so a later ARM builds a fresh one instead of returning early.
        return new MediaProjection.Callback() {
            @Override public void onStop() {
                PROJECTION_LIVE = false;
                try { if (vdisplay != null) { vdisplay.release(); vdisplay = null; } } catch (Exception ignore) { }
                try { if (reader != null) { reader.close(); reader = null; } } catch (Exception ignore) { }
                synchronized (frameLock) { if (cached != null) { try { cached.close(); } catch (Exception ignore) { } cached = null; } }
                projection = null;
            }
        };
    }

    /**
     * Returns early while a projection exists, so a repeated ARM reuses the first grant and
     * ignores its new data.
     */
    private void armProjection(int resultCode, Intent data) throws Exception {
        if (projection != null) return; // 已 arm
        MediaProjectionManager mpm = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = mpm.getMediaProjection(resultCode, data);
        if (projection == null) throw new Exception("没有拿到屏幕授权");
        // The callback runs on the main looper, the same thread as the image listener and the grab
        // handlers.
        projection.registerCallback(projCallback(), new Handler(Looper.getMainLooper()));

        // RGBA_8888 with at most two images acquired at once: one held in cached and one being
        // acquired.
        reader = ImageReader.newInstance(sw, sh, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override public void onImageAvailable(ImageReader ir) {
                Image img = null;
                // acquireLatestImage skips older queued frames and returns the newest; a null
                // result or an exception just skips this callback.
                try { img = ir.acquireLatestImage(); } catch (Exception ignore) { }
                if (img == null) return;
                // A waiting screenshot consumes this frame and useImage closes it. Otherwise the
                // frame replaces cached, whose old image is closed first so only one is held.
                if (pendingShot) {
                    pendingShot = false;
                    useImage(img);
                } else {
                    synchronized (frameLock) {
                        if (cached != null) { try { cached.close(); } catch (Exception ignore) { } }
                        cached = img;
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()));

        // AUTO_MIRROR mirrors the default display into the reader's surface at the size and
        // density measured in onCreate.
        vdisplay = projection.createVirtualDisplay(
                "knip-shot", sw, sh, sdpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, null);
        PROJECTION_LIVE = true;
    }

    // ---------- Shot ----------
    private void grabShotDelayed(int ms) {
        // Posts to the main looper, the thread the image listener uses, so pendingShot is read and
        // written on one thread; delays under 200 ms become 200.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { grabShot(); }
        }, Math.max(200, ms));
    }

    /**
     * Takes the cached frame if there is one, emptying the slot under frameLock so that useImage
     * alone owns the image. Otherwise it sets pendingShot and waits for the listener, giving up
     * with a hint if no frame arrives within 2 seconds.
     */
    private void grabShot() {
        try {
            // 截图前暂时隐藏悬浮球
            BubbleService.hideForCapture(1200);
            // reader is null until ARM succeeds and again after the projection stops.
            if (reader == null) {
                toast("请先点通知里的「截图」授权一次");
                return;
            }
            Image img;
            synchronized (frameLock) { img = cached; cached = null; }
            if (img != null) { useImage(img); return; }
            pendingShot = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    // If the listener already took a frame, pendingShot is false here and the
                    // timer does nothing.
                    if (pendingShot) {
                        pendingShot = false;
                        toast("没拿到画面：请在屏幕上滑动一下再点一次（静止画面取不到新帧）");
                    }
                }
            }, 2000);
        } catch (Exception e) {
            toast("截图失败：" + e.getMessage());
        }
    }

    /**
     * A buffer row is rowStride bytes, which can exceed width times pixStride, so the bitmap is
     * made wide enough to hold the padding and then cropped. Example: width 1080, pixStride 4 and
     * rowStride 4352 give rowPadding 32, a 1088-pixel bitmap, then a 1080-pixel crop.
     */
    private void useImage(Image img) {
        try {
            int pw = img.getWidth(), ph = img.getHeight();
            Image.Plane p = img.getPlanes()[0];
            int pixStride = p.getPixelStride();
            int rowStride = p.getRowStride();
            int rowPadding = rowStride - pixStride * pw;
            Bitmap bmp = Bitmap.createBitmap(pw + rowPadding / pixStride, ph,
                    Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer expects the bitmap's byte layout to match the buffer; 1088
            // pixels times 4 bytes equals the 4352-byte row stride.
            bmp.copyPixelsFromBuffer(p.getBuffer());
            Bitmap cropped = Bitmap.createBitmap(bmp, 0, 0, pw, ph);
            bmp.recycle();
            String fname = "knip截图_" + stamp() + ".png";
            saveImagePng(cropped, fname);
            cropped.recycle();
            toast("截图已保存到相册：" + fname);
        } catch (Exception e) {
            toast("截图失败：" + e.getMessage());
        } finally {
            // Closing here returns the image slot to the reader even when saving fails.
            try { img.close(); } catch (Exception ignore) { }
        }
    }

    /**
     * On API 29+ a MediaStore row is inserted under a subfolder of Pictures and the PNG is
     * streamed into it; older releases write the file directly into the public Pictures directory.
     * PNG is lossless, so the quality value has no effect.
     */
    private void saveImagePng(Bitmap bmp, String fname) throws Exception {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, fname);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/knip");
            Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (u == null) throw new Exception("无法写入相册");
            OutputStream os = getContentResolver().openOutputStream(u);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            if (os != null) os.close();
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "knip");
            // A directory that could not be made shows up as an exception from FileOutputStream,
            // which reaches the caller's toast.
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, fname);
            FileOutputStream fos = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
    }

    // ---------- Recording ----------
    /** 录到缓存目录下的 mp4，结束录屏时再复制到相册。 */
    private void startRecording(int resultCode, Intent data) throws Exception {
        // A second REC_ON during a recording is ignored, and its grant is never used.
        if (recording) return;
        MediaProjectionManager mpm = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        recProjection = mpm.getMediaProjection(resultCode, data);
        if (recProjection == null) throw new Exception("没有拿到屏幕授权");
        // If the system ends the projection mid-recording, the recording is stopped and saved.
        recProjection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { if (recording) try { stopRecording(); } catch (Exception ignore) { } }
        }, new Handler(Looper.getMainLooper()));

        // The external cache is preferred; the internal cache directory is used when external
        // storage is unavailable.
        File dir = getExternalCacheDir();
        if (dir == null) dir = getCacheDir();
        recPath = new File(dir, "knip_rec_" + stamp() + ".mp4").getAbsolutePath();
        // MediaRecorder needs this order: source, output format, encoder and size settings, output
        // file, then prepare.
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The video size is the full real display size; an encoder that rejects it fails in
        // prepare or start and lands in the catch below.
        recorder.setVideoSize(sw, sh);
        recorder.setVideoFrameRate(30);
        // 6,000,000 bits per second is about 45 MB per minute of video.
        recorder.setVideoEncodingBitRate(6_000_000);
        recorder.setOutputFile(recPath);
        try {
            recorder.prepare();
            // The display is created after prepare because the recorder's input surface exists
            // only once it is prepared.
            recDisplay = recProjection.createVirtualDisplay(
                    "knip-rec", sw, sh, sdpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
            // The recording flags are set only after start succeeds. If setup throws, recording
            // stays false, the recorder, display and projection are released, and a later REC_ON
            // can try again.
            recorder.start();
        } catch (Exception e) { stopRecording(); throw e; }
        recording = true;
        // RECORDING is the static copy of recording, readable from outside the service.
        RECORDING = true;
        toast("开始录屏，点通知里的「结束录屏」保存");
    }

    /**
     * Stops and publishes only while a recording runs, but the finally block always releases the
     * recorder, display and projection and leaves foreground. It therefore also cleans up a
     * half-built recording after a failed start, and re-enters foreground with the ready
     * notification if the screenshot projection is still armed.
     */
    private void stopRecording() {
        try {
            if (recorder != null && recording) {
                // recording is cleared before stop, which throws when stopped too soon, and before
                // the projection is stopped below. When recProjection.stop() fires the onStop
                // callback, that callback sees recording as false and does not call stopRecording
                // again.
                recording = false;
                RECORDING = false;
                recorder.stop();
                // Publishing follows a stop that returns normally; if stop throws, publishVideo is
                // skipped and the cache file stays.
                if (publishVideo(recPath)) toast("录屏已保存到相册/视频");
            }
        } catch (Exception e) {
            toast("结束录屏出错：" + e.getMessage());
        } finally {
            try { if (recorder != null) recorder.release(); } catch (Exception ignore) { }
            recorder = null;
            // 关 VD
            try { if (recDisplay != null) recDisplay.release(); } catch (Exception ignore) { }
            recDisplay = null;
            try { if (recProjection != null) recProjection.stop(); } catch (Exception ignore) { }
            recProjection = null;
            // STOP_FOREGROUND_REMOVE exists from API 24; older releases use the boolean form,
            // which also removes the notification.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
            // 如果截图投影还在，恢复就绪通知
            if (projection != null) foreground(buildNotification(false));
        }
    }

    /**
     * Copies the cached mp4 under a new time-stamped name, in 64 KB chunks, into a Movies
     * subfolder: through MediaStore on API 29+ and through the public directory before that.
     */
    private boolean publishVideo(String path) {
        try {
            File src = new File(path);
            if (!src.exists()) throw new Exception("找不到录屏文件");
            String fname = "knip录屏_" + stamp() + ".mp4";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, fname);
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/knip");
                Uri u = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (u != null) {
                    OutputStream os = getContentResolver().openOutputStream(u);
                    FileInputStream in = new FileInputStream(src);
                    // read returns -1 at end of stream, which ends the loop.
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) os.write(b, 0, n);
                    in.close();
                    if (os != null) os.close();
                } else throw new Exception("无法写入相册");
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES), "knip");
                if (!dir.exists()) dir.mkdirs();
                File dst = new File(dir, fname);
                FileInputStream in = new FileInputStream(src);
                FileOutputStream fos = new FileOutputStream(dst);
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) fos.write(b, 0, n);
                in.close(); fos.close();
            }
            // The cache file is deleted only after the copy returns without throwing. If the copy
            // fails, the recording stays in the cache directory, and a failure or a missing source
            // file is told with a toast and returns false.
            src.delete();
            return true;
        } catch (Exception e) {
            toast("保存录屏失败：" + e.getMessage());
            return false;
        }
    }

    // =============================================================
    // Notification
    // =============================================================
    /** 创建通知频道（Android 8+）。 */
    private void ensureChannel() {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CH_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CH_ID, "截图与录屏", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Each action has its own request code, so another action's PendingIntent does not replace it;
     * FLAG_IMMUTABLE, available from API 23, keeps the intent from being changed by whoever fires
     * it.
     */
    private PendingIntent piService(String action, int code) {
        Intent i = new Intent(this, CaptureService.class);
        i.setAction(action);
        return PendingIntent.getService(this, code, i,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same as piActivityStatic but without CLEAR_TOP. The bubble button here uses request code 4,
     * where the standing notification uses 3.
     */
    private PendingIntent piActivity(String mode, int code) {
        Intent i = new Intent(this, CaptureActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_MODE, mode);
        return PendingIntent.getActivity(this, code, i,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * isRecording 为 true 时是「录屏中」通知（带结束按钮），
     * 否则是「已就绪」通知（截图 / 录屏 / 悬浮球）。
     */
    private Notification buildNotification(boolean isRecording) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, CH_ID)
                : new Notification.Builder(this);
        // 点通知本体打开 App
        b.setContentIntent(piAppStatic(this, 9));
        // The recording notification offers only the stop button, which sends REC_OFF straight to
        // the service; code 3 here belongs to a service PendingIntent, so it does not clash with
        // activity code 3.
        if (isRecording) {
            b.setContentTitle("knip 正在录屏 ⏺")
                    .setContentText("点「结束录屏」保存文件（点这里打开 App）")
                    .setSmallIcon(android.R.drawable.presence_video_online)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause, "结束录屏", piService(ACTION_REC_OFF, 3));
        } else {
            b.setContentTitle("knip 截图 / 录屏已就绪")
                    .setContentText("点下面的按钮随时截图或录屏")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_menu_camera, "截图", piActivity("auto", 1))
                    .addAction(android.R.drawable.presence_video_online, "录屏", piActivity("record", 2))
                    .addAction(android.R.drawable.ic_menu_mylocation, "悬浮球", piActivity("bubble", 4));
        }
        return b.build();
    }

    /**
     * On API 29+ the media-projection service type must be declared here before getMediaProjection
     * is called; calling again with the same id only swaps the notification.
     */
    private void foreground(Notification n) {
        if (Build.VERSION.SDK_INT >= 29) startForeground(N_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else startForeground(N_ID, n);
    }

    /**
     * Builds the same intent that piActivity wraps, but returns it unwrapped.
     */
    private Intent launch(String mode) {
        Intent i = new Intent(this, CaptureActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_MODE, mode);
        return i;
    }

    /**
     * Time stamp to the second; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private String stamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Posts to the main looper, so it can be called from any thread; a failure to show is ignored.
     */
    private void toast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try { Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show(); }
                catch (Exception ignore) { }
            }
        });
    }

    @Override public void onDestroy() {
        // A recording still running is stopped and saved, and its recorder and projection released.
        try { if (recording) stopRecording(); } catch (Exception ignore) { }
        // Screenshot resources are released next, with the listener detached before close so that
        // no frame callback arrives while the reader shuts.
        try { if (vdisplay != null) vdisplay.release(); } catch (Exception ignore) { }
        try { if (reader != null) { reader.setOnImageAvailableListener(null, null); reader.close(); } } catch (Exception ignore) { }
        synchronized (frameLock) { if (cached != null) { try { cached.close(); } catch (Exception ignore) { } cached = null; } }
        // Stopping the projection also triggers the callback registered in armProjection.
        try { if (projection != null) projection.stop(); } catch (Exception ignore) { }
        PROJECTION_LIVE = false;
        super.onDestroy();
    }

    /**
     * Same flags as piService and piActivity, shared by the static builders.
     */
    private static int pendingFlags() {
        return Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Set only by this service. PROJECTION_LIVE follows the screenshot projection from arm until
     * it stops or the service is destroyed, and RECORDING follows a recording from a successful
     * start until stop.
     */
    public static boolean PROJECTION_LIVE = false;
    public static boolean RECORDING = false;
}
