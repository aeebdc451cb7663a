/*
 * Holds the game's activity and SDKActionHandler in static fields set by initActivity, which must
 * run before login, switch or pay because those calls pass the stored values on. Purchase results
 * come back through the SDKNotifyHandler that initActivity hands to EglsBase, and are turned into
 * onHandlePay states. A page opened for a result puts its callback in pendingCallbacks under its
 * request code. onActivityResult, which must be called with the activity's results, removes and
 * runs that callback; the share sheet reports through onHandleShare instead.
 */
package com.norlavex.platform.components;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.norlavex.account.AccountService;
import com.norlavex.support.base.Settings;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.facebook.FacebookLogger;
import com.norlavex.support.google.play.GooglePlayHelper;
import com.norlavex.support.interfaces.OnSimpleActionCallback;
import com.norlavex.support.interfaces.SDKActionHandler;
import com.norlavex.support.interfaces.SDKNotifyHandler;
import com.norlavex.support.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry points: it keeps the game's activity and result handler, and joins sign-in, Google
 * Play billing, sharing and the store, Facebook and LINE pages to them.
 */
public class EglsPlatform {
    /**
     * Distinct codes let onActivityResult tell which page returned; a game request using one of
     * these codes would also run the pending callback.
     */
    private static final int REQUEST_SHARE = 9001;
    private static final int REQUEST_FIVE_STAR = 9002;
    private static final int REQUEST_FACEBOOK_JOIN = 9003;
    private static final int REQUEST_FACEBOOK_SHARE = 9004;
    private static final int REQUEST_LINE_PROMOTION = 9005;

    private static Activity mActivity;
    private static SDKActionHandler mHandler;
    /**
     * The order from the last eglsPay, reported with a cancel or an error; it is empty before any
     * purchase.
     */
    private static String payOrderInfo = "";
    /**
     * The channel of the last eglsShare, echoed in onHandleShare; a second share made before the
     * first returns overwrites it.
     */
    private static int shareChannelId;
    /** Callbacks of the pages opened for a result, by request code, until the user comes back. */
    private static final Map<Integer, OnSimpleActionCallback> pendingCallbacks = new HashMap<Integer, OnSimpleActionCallback>();

    /**
     * The activity and handler are stored before settings load, so they are kept even when init
     * fails. If the manifest can't be read, init reports state 1 with the exception text and
     * returns, skipping the Facebook logger, the notify handler and the Play check.
     */
    public static void initActivity(Activity activity, String version, SDKActionHandler handler) {
        mActivity = activity;
        mHandler = handler;
        LogUtil.debug("EglsPlatform -> initActivity():version = " + version);
        try {
            Settings.load(activity);
        } catch (PackageManager.NameNotFoundException e) {
            handler.onHandleInit(1, e.toString());
            return;
        }
        FacebookLogger.getInstance().init(activity);
        // Finish reports state 0 with the purchase's own payload; cancel and error report 1 and 2
        // with payOrderInfo, the last order requested. Start, resume and again report nothing.
        EglsBase.setSDKNotifyHandler(new SDKNotifyHandler() {
            @Override
            public void onHandleStart() {
            }

            @Override
            public void onHandleResume() {
            }

            @Override
            public void onHandleFinish(String developerPayload, String amount, String sku, String extra) {
                mHandler.onHandlePay(0, developerPayload);
            }

            @Override
            public void onHandleCancel() {
                mHandler.onHandlePay(1, payOrderInfo);
            }

            @Override
            public void onHandleError() {
                mHandler.onHandlePay(2, payOrderInfo);
            }

            @Override
            public void onHandleAgain() {
            }
        });
        GooglePlayHelper.getInstance().checkState(activity);
        handler.onHandleInit(0, "init success");
    }

    public static void setEnableCRSignIn(boolean enable) {
        AccountService.setEnableCRSignIn(enable);
    }

    public static void eglsLogin(int type) {
        AccountService.login(mActivity, type, mHandler);
    }

    public static void eglsSwitch() {
        AccountService.switchAccount(mActivity, mHandler);
    }

    /**
     * Buys sku through Google Play; orderInfo is the game's order, sent to the platform server as
     * the developer payload. productName is only logged.
     */
    public static void eglsPay(String amount, String sku, String productName, String orderInfo, String gameZoneId) {
        LogUtil.debug("EglsPlatform -> eglsPay():" + productName);
        // This is set before the request, so a cancel or error that follows reports this order. A
        // gameZoneId that isn't a decimal int throws NumberFormatException, and then nothing is
        // requested.
        payOrderInfo = orderInfo;
        GooglePlayHelper.getInstance().requestPurchase(mActivity, sku, orderInfo, Integer.parseInt(gameZoneId), amount);
    }

    /** The game server can take orders now, so the unfinished Google Play orders are delivered. */
    public static void onEnterGame() {
        GooglePlayHelper.getInstance().checkUnFinishedPurchase();
    }

    public static void eglsShare(Activity activity, int channelId, String title, String description, String image, String link, boolean hasReward) {
        LogUtil.debug("EglsPlatform -> eglsShare():hasReward = " + hasReward);
        shareChannelId = channelId;
        // The text joins description and link with a newline: "Desc" and a link give "Desc", a
        // line break, then the link.
        activity.startActivityForResult(shareIntent(title, description + "\n" + link, image), REQUEST_SHARE);
    }

    public static void openFiveStarReview(Activity activity, OnSimpleActionCallback callback) {
        // Opens the store's page for this app's package; the callback runs on return, whatever the
        // result code.
        startForResult(activity, viewIntent("market://details?id=" + activity.getPackageName()), REQUEST_FIVE_STAR, callback);
    }

    /** join opens the game's Facebook page; share, after it when both are asked, shares that page. */
    public static void openFacebookOperation(final Activity activity, boolean join, final boolean share,
                                             final OnSimpleActionCallback joinCallback, final OnSimpleActionCallback shareCallback) {
        // Without join, only the share page can open; when neither is asked, nothing opens and no
        // callback ever runs.
        if (!join) {
            if (share) {
                shareFacebookPage(activity, shareCallback);
            }
            return;
        }
        // The wrapper runs joinCallback and then opens the share page, so sharing starts only once
        // the user is back from the Facebook page.
        startForResult(activity, viewIntent(Settings.facebookPageUrl), REQUEST_FACEBOOK_JOIN, new OnSimpleActionCallback() {
            @Override
            public void onFinish() {
                joinCallback.onFinish();
                if (share) {
                    shareFacebookPage(activity, shareCallback);
                }
            }
        });
    }

    public static void openLINEPromotion(Activity activity, OnSimpleActionCallback callback) {
        startForResult(activity, viewIntent(Settings.linePromotionUrl), REQUEST_LINE_PROMOTION, callback);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE) {
            // Only RESULT_OK counts as shared, giving state 0; any other code reports state 1,
            // "cancelled".
            boolean shared = resultCode == Activity.RESULT_OK;
            mHandler.onHandleShare(shared ? 0 : 1, shareChannelId, shared ? "shared" : "cancelled");
            return;
        }
        // remove makes each callback run at most once; a code with no entry, such as a second
        // result for the same page, does nothing, and the result code is never read.
        OnSimpleActionCallback callback = pendingCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onFinish();
        }
    }

    // Nothing of this SDK waits on these.
    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void onDestroy() {
    }

    private static void shareFacebookPage(Activity activity, OnSimpleActionCallback callback) {
        startForResult(activity, shareIntent("", Settings.facebookPageUrl, ""), REQUEST_FACEBOOK_SHARE, callback);
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode, OnSimpleActionCallback callback) {
        // The callback is stored before the start so it is in place when the result arrives; a
        // second page on the same code replaces the first callback, which then never runs.
        pendingCallbacks.put(requestCode, callback);
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Android's share sheet for text, with the image when there is one. */
    private static Intent shareIntent(String title, String text, String image) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text);
        // isEmpty is true for both null and "", so a text-only share keeps the text/plain type.
        if (!TextUtils.isEmpty(image)) {
            send.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
        }
        return Intent.createChooser(send, title);
    }
}
