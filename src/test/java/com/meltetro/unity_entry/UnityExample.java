/*
 * Sets up a fake device before the launch, then drives BuglySdk and EglsSdk as C# would, answering
 * each opened page with comeBack in the order the pages open. It ends by printing what Util and
 * DeviceUtils read from that device, followed by every Unity-tagged log entry.
 */
package com.meltetro.unity_entry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.meltetro.ln.deviceId.DeviceUtils;
import com.meltetro.unity_sdk.BuglySdk;
import com.meltetro.unity_sdk.EglsSdk;
import com.meltetro.unity_util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Unity's part, done by hand. It launches the game's activity with a "paramext" extra,
 * calls what the game's C# scripts call, comes back from each screen they open, and prints what
 * Unity received. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * The launched activity; comeBack reads from it the pages it started.
     */
    private Activity activity;

    @Test
    public void playTheGame() {
        // What the device has before the game starts: an id, a battery and a disk.
        Application device = RuntimeEnvironment.getApplication();
        // Device state is set before the activity is built, so the launch already sees it.
        Settings.Secure.putString(device.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        device.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("status", 2));
        // Robolectric's StatFs for the files dir: 1000000 blocks in all, 400000 free and 300000
        // available.
        ShadowStatFs.registerStats(device.getFilesDir(), 1000000, 400000, 300000);
        shadowOf(device).grantPermissions("android.permission.INTERNET");

        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("paramext", "opened from a notification");
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class, launch).setup().get();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        BuglySdk.SetAppChannel("google_play");
        BuglySdk.SetAppVersion("1.0.0");
        BuglySdk.SetAppPackageName(activity.getPackageName());
        BuglySdk.SetUserId("player-1");
        BuglySdk.SetUserData("server", "s1");

        EglsSdk.Login();
        EglsSdk.onEnterGame();
        EglsSdk.Pay("0.99|gem_1|Gems|order-1|1");
        // Runs whatever Pay left queued on the main looper before Share is called.
        shadowOf(Looper.getMainLooper()).idle();
        EglsSdk.Share("1|Come and play|A new season starts|https://localhost/share.png|https://localhost/game|1");
        comeBack(Activity.RESULT_OK);
        EglsSdk.OpenFiveStar();
        comeBack(Activity.RESULT_CANCELED);
        // This opens the Facebook page and, once the user is back from it, a share page, so two
        // comeBack calls follow: the first returns from the page, the second from the share.
        EglsSdk.OpenFacebook();
        comeBack(Activity.RESULT_CANCELED);
        comeBack(Activity.RESULT_OK);
        EglsSdk.openLINEP();
        comeBack(Activity.RESULT_CANCELED);
        EglsSdk.Switch();

        System.out.println("Battery level: " + Util.GetBatteryLevel() + ", state: " + Util.GetBatteryState());
        System.out.println("Files: " + Util.GetPathSize(activity.getFilesDir().getPath(), true) + " bytes free of "
                + Util.GetPathSize(activity.getFilesDir().getPath(), false));
        System.out.println("Pay currency: " + Util.GetMetaValue_String("EGLS_PAY_CURRENCY")
                + ", Google Pay: " + Util.GetMetaValue_Boolean("EGLS_GOOGLE_PAY")
                + ", server: " + Util.GetMetaValue_int("EGLS_PLATFORM_SERVER"));
        System.out.println("Internet permission: " + Util.CheckPermissions("android.permission.INTERNET")
                + ", QQ installed: " + Util.CheckInstallApp("com.tencent.mobileqq"));
        System.out.println("Device id: " + DeviceUtils.getUniqueId(activity));

        // Prints each message Unity received, in the order it was sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
    }

    /** The user comes back from the screen the game opened last. */
    private void comeBack(int resultCode) {
        // Takes the oldest page not yet answered; when there is none it returns null and the next
        // line throws, so each call must follow one that opened a page.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Opened: " + opened.intent);
        // Hands the result to the activity's onActivityResult under the request code the page was
        // started with.
        shadowOf(activity).receiveResult(opened.intent, resultCode, null);
    }
}
