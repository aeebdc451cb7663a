/*
 * Launches the game's activity, calls each BuglySdk setter and reads the values back from
 * CrashReport. The package name is set but not checked, and TestJavaCrash must throw a
 * RuntimeException.
 */
package com.meltetro.unity_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.meltetro.unity_entry.CustomUnityPlayerActivity;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuglySdkTest {

    @Test
    public void settersReachBuglyAndTestJavaCrashThrows() {
        // Built first, so Bugly is set up before the setters run; getUserData also takes the
        // activity as its context.
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        BuglySdk.SetAppChannel("google_play");
        BuglySdk.SetAppVersion("1.2.3");
        BuglySdk.SetAppPackageName("com.jalvomex.ln100us.gp");
        BuglySdk.SetUserId("player-7");
        BuglySdk.SetUserData("server", "s1");

        assertEquals("google_play", CrashReport.getAppChannel());
        assertEquals("1.2.3", CrashReport.getAppVer());
        assertEquals("player-7", CrashReport.getUserId());
        assertEquals("s1", CrashReport.getUserData(activity, "server"));
        assertThrows(RuntimeException.class, BuglySdk::TestJavaCrash);
    }
}
