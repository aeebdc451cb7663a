/*
 * Robolectric tests of EglsSdk's entry points as Unity calls them. Each test launches the
 * activity, sets the device's ANDROID_ID, calls one entry point and answers any opened page
 * through comeBack. It then compares the GameManager.JavaCall messages, read from Unity-tagged log
 * entries with their prefix removed.
 */
package com.meltetro.unity_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.meltetro.unity_entry.CustomUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EglsSdkTest {
    /**
     * A sign-in message: fields split by $, with guest, the ANDROID_ID set in launch and a 1,
     * followed by a token of 36 hex digits and dashes.
     */
    private static final String SIGNED_IN = "mLoginListener\\$onSuccess\\$0\\$guest\\$device-42\\$1\\$[0-9a-f-]{36}";

    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // Set after the launch; the login message still carries it, because each test calls Login
        // later.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
    }

    /** What GameManager.JavaCall received. */
    private static List<String> javaCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            calls.add(item.msg.replaceFirst("^GameManager\\.JavaCall ", ""));
        }
        return calls;
    }

    /** Returns the page the SDK opened, after the user comes back from it with resultCode. */
    private Intent comeBack(int resultCode) {
        // Throws if no page is waiting, so call it only after a page has opened.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(opened, resultCode, null);
        return opened;
    }

    @Test
    public void loginAcceptsTheAgreementAndSignsInAsGuest() {
        EglsSdk.Login();
        assertEquals("mLoginListener$onAgreement$0", javaCalls().get(0));
        assertTrue(javaCalls().get(1), javaCalls().get(1).matches(SIGNED_IN));
    }

    @Test
    public void switchSignsInAgainWithANewToken() {
        EglsSdk.Login();
        EglsSdk.Switch();
        // Login and Switch each give an agreement and a sign-in, so there are four messages; index
        // 3 is Switch's sign-in, and since both sign-ins match SIGNED_IN, only the token can
        // differ from index 1.
        assertEquals(4, javaCalls().size());
        assertTrue(javaCalls().get(3).matches(SIGNED_IN));
        assertNotEquals(javaCalls().get(1), javaCalls().get(3));
    }

    @Test
    public void shareOpensTheShareSheetAndReportsTheResult() {
        // The second call lacks the sixth field; the assertions below show it opens no page and
        // sends no message.
        EglsSdk.Share("1|Title|Desc|https://localhost/a.png|https://localhost/ln|0");
        EglsSdk.Share("1|Title|Desc|https://localhost/a.png|https://localhost/ln");

        // The chooser carries the send intent under EXTRA_INTENT.
        Intent send = comeBack(Activity.RESULT_OK).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Desc\nhttps://localhost/ln", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://localhost/a.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("share$0$1$shared"), javaCalls());
    }

    @Test
    public void fiveStarOpensTheStorePage() {
        EglsSdk.OpenFiveStar();
        // The store page returns cancelled, yet success is reported, because the result code is
        // never read.
        assertEquals("market://details?id=com.jalvomex.ln100us.gp", comeBack(Activity.RESULT_CANCELED).getDataString());
        assertEquals(List.of("fiveStarReview$onSuc"), javaCalls());
    }

    @Test
    public void facebookJoinsThePageThenSharesIt() {
        EglsSdk.OpenFacebook();
        // Back from the Facebook page, onJoin is reported and the share page has opened next.
        assertEquals("https://localhost/facebook", comeBack(Activity.RESULT_CANCELED).getDataString());
        assertEquals(List.of("facebook$onJoin"), javaCalls());

        Intent send = comeBack(Activity.RESULT_OK).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://localhost/facebook", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of("facebook$onJoin", "facebook$onShare"), javaCalls());
    }

    @Test
    public void linePromotionOpensThePage() {
        EglsSdk.openLINEP();
        assertEquals("https://localhost/line", comeBack(Activity.RESULT_CANCELED).getDataString());
        assertEquals(List.of("LINEP$onSuc"), javaCalls());
    }
}
