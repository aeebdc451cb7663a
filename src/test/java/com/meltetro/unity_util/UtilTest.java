/*
 * Tests the static helpers of Util against a CustomUnityPlayerActivity that Robolectric launches
 * before each test. The helpers cover storage sizes read through ShadowStatFs, manifest meta-data
 * lookups, permission and installed-package checks, argument splitting, messages to Unity read
 * back from the "Unity" log tag, and the intent AddQQGroup starts. The shadows are set on the
 * launched activity's own files directory, application and package manager, so launch must run
 * before each test.
 */
package com.meltetro.unity_util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;

import com.meltetro.unity_entry.CustomUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private Activity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so it is live before any
        // helper is called.
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
    }

    @Test
    public void pathSizeIsTotalOrFreeBytes() {
        String path = activity.getFilesDir().getPath();
        // Registers 100 blocks in total, 20 free and 10 available for this path; ShadowStatFs
        // reports 4096-byte blocks.
        ShadowStatFs.registerStats(path, 100, 20, 10);
        // Without the flag the size is all 100 blocks, 100 × 4096 = 409600 bytes. With it, the
        // size is the 10 available blocks, 10 × 4096 = 40960, not the 20 free ones.
        assertEquals(100L * 4096, Util.GetPathSize(path, false));
        assertEquals(10L * 4096, Util.GetPathSize(path, true));
        // An empty path has no registered stats and yields 0 rather than an exception.
        assertEquals(0, Util.GetPathSize("", true));
    }

    @Test
    public void metaValuesComeFromTheManifest() {
        assertEquals("USD", Util.GetMetaValue_String("EGLS_PAY_CURRENCY"));
        assertTrue(Util.GetMetaValue_Boolean("EGLS_GOOGLE_PAY"));
        assertEquals(1, Util.GetMetaValue_int("EGLS_PLATFORM_SERVER"));
        // A key with no meta-data entry reads as 0.
        assertEquals(0, Util.GetMetaValue_int("MISSING"));
    }

    @Test
    public void permissionsArgumentsAndInstalledApps() {
        // Only READ_MEDIA_IMAGES is granted, so CAMERA must check false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(Util.CheckPermissions(Manifest.permission.READ_MEDIA_IMAGES));
        assertFalse(Util.CheckPermissions(Manifest.permission.CAMERA));

        // The expected array keeps the empty piece between the doubled bars but drops the trailing
        // empty one, as String.split with a regex does. A null input gives an empty array instead
        // of throwing.
        assertArrayEquals(new String[] { "a", "", "b" }, Util.SplitArg("a||b||", "\\|"));
        assertEquals(0, Util.SplitArg(null, ",").length);

        // Only the package name is set; an unregistered name must report not installed.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(activity.getPackageManager()).installPackage(qq);
        assertTrue(Util.CheckInstallApp("com.tencent.mobileqq"));
        assertFalse(Util.CheckInstallApp("com.tencent.mm"));
    }

    @Test
    public void unitySendMessageDropsEmptyArgumentsAndFormats() {
        // The empty message sends nothing, so only two lines reach the Unity tag. With extra
        // arguments the message acts as a format string, so "%s$%d" with "gift" and 3 gives
        // "gift$3".
        Util.UnitySendMessage("GameManager", "OnPush", "");
        Util.UnitySendMessage("GameManager", "OnPush", "plain");
        Util.UnitySendMessage("GameManager", "OnPush", "%s$%d", "gift", 3);

        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
        assertEquals("GameManager.OnPush plain", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals("GameManager.OnPush gift$3", ShadowLog.getLogsForTag("Unity").get(1).msg);
    }

    @Test
    public void addQQGroupOpensQQWithTheKey() {
        assertTrue(Util.AddQQGroup("123456", "Ab9"));
        String data = shadowOf(activity).getNextStartedActivity().getDataString();
        // The group key ends the url parameter percent-encoded, after an encoded "&k=", so "Ab9"
        // appears as %26k%3DAb9.
        assertTrue(data, data.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=") && data.endsWith("%26k%3DAb9"));
    }
}
