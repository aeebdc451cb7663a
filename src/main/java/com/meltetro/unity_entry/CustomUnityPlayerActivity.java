/*
 * Hosts the Unity player and ties native services to its lifecycle. onCreate starts the utility
 * and crash-reporting helpers, begins listening for screenshots and initializes the platform SDK.
 * The other callbacks forward intents, activity results, permission results and resume, pause and
 * destroy events to EglsPlatform. The isFront flag is true between onResume and onStop and is sent
 * to the game with each screenshot path.
 */
package com.meltetro.unity_entry;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlavex.platform.components.EglsPlatform;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meltetro.unity_sdk.BuglySdk;
import com.meltetro.unity_sdk.EglsSdk;
import com.meltetro.unity_util.ScreenShotListenManager;
import com.meltetro.unity_util.Util;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    private static String TAG = CustomUnityPlayerActivity.class.getSimpleName();
    private ScreenShotListenManager ScreenShotListener;
    /**
     * Read inside the screenshot callback; it starts false, so a shot taken before the first
     * onResume is reported as not in front.
     */
    private Boolean isFront = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.onCreate(UnityPlayer.currentActivity);
        BuglySdk.onCreate(UnityPlayer.currentActivity);

        ScreenShotListener = ScreenShotListenManager.newInstance(UnityPlayer.currentActivity);
        ScreenShotListener.setListener(new ScreenShotListenManager.OnScreenShotListener() {
            @Override
            public void onShot(String imagePath) {
                System.out.println("用户截图 " + String.format("%s&%s", imagePath, isFront));
                // The game receives the path and foreground flag through a %s$%s format for
                // GameManager's OnUserScreenShot handler, while the console line above joins them
                // with & instead.
                Util.UnitySendMessage("GameManager", "OnUserScreenShot", "%s$%s", imagePath, isFront);
            }
        });
        ScreenShotListener.startListen();

        // Platform init runs after the helpers are set up and hands over this activity, which
        // EglsSdk keeps for its later share, review and promotion calls.
        EglsSdk.Init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EglsPlatform.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EglsPlatform.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Besides the normal start, this runs the parent's resume and a gained-focus event as soon
        // as the activity becomes visible; onStop mirrors it with the parent's pause and a
        // lost-focus event.
        super.onResume();
        super.onWindowFocusChanged(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;
        String paramext = getIntent().getStringExtra("paramext");
        // getIntent returns the launching intent, since onNewIntent does not replace it, so a
        // non-empty paramext extra is shown as a long toast on every resume.
        if (!TextUtils.isEmpty(paramext)) Toast.makeText(UnityPlayer.currentActivity, paramext, Toast.LENGTH_LONG).show();
        EglsPlatform.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EglsPlatform.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isFront = false;
        super.onPause();
        super.onWindowFocusChanged(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EglsPlatform.onDestroy();
        // Stops the screenshot listener that onCreate started, and Util.onDestroy pairs with the
        // earlier Util.onCreate.
        ScreenShotListener.stopListen();
        Util.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EglsPlatform.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
