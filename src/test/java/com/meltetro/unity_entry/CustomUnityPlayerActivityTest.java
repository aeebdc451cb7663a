/*
 * Robolectric tests of the game's activity. They cover the launch wiring of UnityPlayer, battery,
 * Bugly and Google Play, screenshot reporting through a fake media provider, and the toast shown
 * for a paramext launch extra. Messages sent to Unity are read back from log entries under the
 * Unity tag, which unityMessages collects.
 */
package com.meltetro.unity_entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.meltetro.unity_util.Util;
import com.norlavex.support.google.play.GooglePlayHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {

    /** The media store's newest image, as the test sets it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The test sets this before each change notification; it is static because Robolectric
         * creates the provider instance itself.
         */
        static String newestPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // MatrixCursor follows the requested projection, so the row lists path and then added
            // time, the order ScreenShotListenManager asks for; the time is the current second, so
            // it is never earlier than the listener's start.
            cursor.addRow(new Object[] { newestPath, System.currentTimeMillis() / 1000 });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchSetsUpUtilBuglyAndTheSdk() {
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        assertEquals(activity, UnityPlayer.currentActivity);
        // Level 45 of scale 100, so 0.45 is expected; idling the main looper lets the registered
        // receivers run before the read.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.45f, Util.GetBatteryLevel(), 0.0001f);
        assertEquals("bugly-app-id", CrashReport.getAppID());
        assertTrue(GooglePlayHelper.getInstance().isReady());
    }

    @Test
    public void aNewScreenshotReachesUnityOnce() {
        // Registered before the launch, so the listener's queries on the media store's authority
        // reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        // The screenshot path comes twice, then a camera photo: the repeat is already reported and
        // the photo's path holds no keyword, so exactly one message is expected.
        for (String path : new String[] { "/sdcard/Pictures/Screenshots/Screenshot_20261218.png",
                "/sdcard/Pictures/Screenshots/Screenshot_20261218.png", "/sdcard/DCIM/Camera/IMG_20261218.jpg" }) {
            MediaProvider.newestPath = path;
            activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            // Idling runs the observer before the next path is set; without it, the queued checks
            // would all see the last path.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, unityMessages().size());
        assertEquals("GameManager.OnUserScreenShot /sdcard/Pictures/Screenshots/Screenshot_20261218.png$true", unityMessages().get(0));
    }

    @Test
    public void paramextIsShownOnResume() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("paramext", "from a push");
        Robolectric.buildActivity(CustomUnityPlayerActivity.class, launch).setup();
        assertEquals("from a push", ShadowToast.getTextOfLatestToast());

        // Clears the first launch's toast, so assertNull checks only the launch without paramext.
        ShadowToast.reset();
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        assertNull(ShadowToast.getLatestToast());
    }
}
