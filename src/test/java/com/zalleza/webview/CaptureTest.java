/*
 * Drives CaptureService through CaptureActivity the way a user would: consent, arming, shots,
 * recordings and their failures. Each test checks results through MediaStore inserts, toasts, the
 * foreground notification's actions and the static flags. catchInsert registers an output stream
 * for the URI that the row-th insert into a table returns, so a test can read the bytes the
 * service writes. inserted reads the ContentValues of an insert by its order. Screenshots use
 * showFrame to post a single-colour frame on the service's reader and idle to advance the main
 * looper before results are checked.
 */
package com.zalleza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalleza.webview.host.ProjectionGrant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CaptureTest extends AppTest {

    /**
     * Relies on the shadow resolver numbering inserted rows from 1, so row 2 catches the second
     * image insert of a test.
     */
    private ByteArrayOutputStream catchInsert(Uri table, int row) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(table + "/" + row), out);
        return out;
    }

    private ContentValues inserted(int index) {
        return shadowOf(app.getContentResolver()).getInsertStatements().get(index).getContentValues();
    }

    @Test public void firstShotAsksConsentArmsAndSavesPng() {
        ByteArrayOutputStream png = catchInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        Activity a = openCapture("auto");
        allow(a);
        // allow has already delivered the ARM start, and the activity has finished by then.
        assertTrue(a.isFinishing());
        assertTrue(CaptureService.PROJECTION_LIVE);
        // While armed, the foreground notification carries the three normal actions.
        assertEquals("截图 录屏 悬浮球", actionTitles(shadowOf(capture.get()).getLastForegroundNotification()));
        showFrame(0xFF2266AA);
        idle(900);

        ContentValues cv = inserted(0);
        assertEquals("Pictures/knip", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // Display name is the prefix, eight digits, an underscore, six digits and the png
        // extension.
        assertTrue(cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("knip截图_\\d{8}_\\d{6}\\.png"));
        Bitmap bmp = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The decoded PNG matches the display size, so the reader the frame went through is as
        // large as the screen.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, bmp.getWidth());
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, bmp.getHeight());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("截图已保存到相册：knip截图_"));
    }

    @Test public void shotAgainUsesArmedProjectionWithoutConsent() {
        ByteArrayOutputStream first = catchInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream second = catchInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2);
        allow(openCapture("auto"));
        showFrame(0xFF2266AA);
        idle(900);

        Activity a = openCapture("auto");
        // No consent is asked a second time; the activity queues ACTION_SHOT instead.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(CaptureService.ACTION_SHOT, shadowOf(app).peekNextStartedService().getAction());
        deliverStarts();
        idle(900);
        showFrame(0xFFAA6622);   // the shot waits for the next frame
        assertEquals(2, shadowOf(app.getContentResolver()).getInsertStatements().size());
        // The two frames differ in colour, so equal bytes would mean the first frame had been
        // saved again.
        assertTrue(second.size() > 0 && !Arrays.equals(first.toByteArray(), second.toByteArray()));
    }

    @Test public void refusedConsentStartsNothing() {
        Activity a = openCapture("record");
        // A cancelled consent comes back with null data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void shotWithoutFrameOrProjectionTellsTheUser() {
        // Sent straight to the service, with no projection granted at all.
        app.startService(new android.content.Intent(app, CaptureService.class).setAction(CaptureService.ACTION_SHOT));
        deliverStarts();
        idle(900);
        // Without a projection, the shot only shows a toast asking for one authorisation through
        // the notification.
        assertEquals("请先点通知里的「截图」授权一次", ShadowToast.getTextOfLatestToast());

        allow(openCapture("auto"));
        // With no frame shown, 2900 ms after arming the service reports that it got no picture.
        idle(2900);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没拿到画面"));
        showFrame(0xFF2266AA);   // a late frame is only cached
        // The timed-out shot saves nothing, even when a frame arrives afterwards.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test public void recordingIsSavedWhetherStoppedFromNotificationRecordAgainOrServiceEnd() throws Exception {
        // Three rounds, each stopping the recording a different way: the notification's stop
        // action, a second record request and destroying the service. row serves as both the
        // expected insert row and a marker byte.
        for (int row = 1; row <= 3; row++) {
            ByteArrayOutputStream mp4 = catchInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
            allow(openCapture("record"));
            Notification n = shadowOf(capture.get()).getLastForegroundNotification();
            assertEquals("结束录屏", actionTitles(n));
            assertTrue(CaptureService.RECORDING);
            // The recorder's output path is the cache file whose bytes later appear in the video
            // insert.
            File cache = new File(shadowOf(recorder()).getOutputPath());
            Files.write(cache.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', (byte) row });   // the encoder's output

            // While recording, the single action is the stop button.
            if (row == 1) n.actions[0].actionIntent.send();
            else if (row == 2) assertTrue(openCapture("record").isFinishing());
            else { capture.destroy(); capture = null; }
            deliverStarts();
            assertEquals("Movies/knip", inserted(row - 1).getAsString(MediaStore.Video.Media.RELATIVE_PATH));
            // Index 8 is the ninth byte, the row marker written above, so each round's own file
            // reached its own insert.
            assertEquals(row, mp4.toByteArray()[8]);
            // The cache file is gone after a successful save.
            assertFalse(cache.exists());
            assertEquals("录屏已保存到相册/视频", ShadowToast.getTextOfLatestToast());
            assertFalse(CaptureService.RECORDING);
        }
    }

    /** MediaRecorder.stop throws as it does when no frame was encoded yet. */
    @Implements(MediaRecorder.class)
    public static class StopTooSoon extends ShadowMediaRecorder {
        @Implementation protected void stop() { throw new RuntimeException("stop failed."); }
    }

    @Config(shadows = StopTooSoon.class)
    @Test public void recordingStoppedTooSoonCanStartAgain() {
        allow(openCapture("record"));
        assertTrue(openCapture("record").isFinishing());
        deliverStarts();
        // The exception's message is shown in the toast, and the recording flag is cleared anyway,
        // so the next record request asks for consent again and starts a fresh recording.
        assertEquals("结束录屏出错：stop failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(CaptureService.RECORDING);
        allow(openCapture("record"));
        assertEquals("结束录屏", actionTitles(shadowOf(capture.get()).getLastForegroundNotification()));
    }

    @Test public void videoStaysInCacheWhenMediaStoreRefusesIt() throws Exception {
        allow(openCapture("record"));
        File cache = new File(shadowOf(recorder()).getOutputPath());
        Files.write(cache.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        // A provider whose insert returns null takes over the media authority, so the save cannot
        // create a row.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // A second record request stops the recording and attempts the save.
        openCapture("record");
        deliverStarts();
        // With no row created, the recording stays in the cache.
        assertTrue(cache.exists());
        assertEquals("保存录屏失败：无法写入相册", ShadowToast.getTextOfLatestToast());
    }

    @Test public void shotWhileRecordingKeepsTheStopButton() {
        allow(openCapture("record"));
        allow(openCapture("auto"));   // first shot: consent, then ARM
        // Arming for shots while recording must not replace the stop-only notification, and
        // neither must the shot below.
        assertEquals("结束录屏", actionTitles(shadowOf(capture.get()).getLastForegroundNotification()));
        openCapture("auto");          // armed: SHOT
        deliverStarts();
        assertEquals("结束录屏", actionTitles(shadowOf(capture.get()).getLastForegroundNotification()));
    }

    @Test public void systemStoppingProjectionMakesNextShotAskAgain() throws Exception {
        ProjectionGrant grant = allow(openCapture("auto"));
        // Calls the onStop callback the projection registered, as a revocation by the system
        // would.
        grant.stopBySystem();
        idle(0);
        // The flag is cleared once the looper runs the stop callback.
        assertFalse(CaptureService.PROJECTION_LIVE);
        assertNotNull(shadowOf(openCapture("auto")).getNextStartedActivityForResult());
    }

    @Test public void restartWithNullIntentReturnsToForeground() {
        capture = Robolectric.buildService(CaptureService.class).create();
        // A null intent, as a restart by the system delivers, must still bring the service back to
        // the foreground with the three normal actions.
        capture.get().onStartCommand(null, 0, 1);
        assertEquals("截图 录屏 悬浮球", actionTitles(shadowOf(capture.get()).getLastForegroundNotification()));
    }
}
