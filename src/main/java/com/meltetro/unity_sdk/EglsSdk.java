/*
 * Bridges the Unity game and the EglsPlatform SDK in both directions. Init must run first: it
 * stores the activity later passed to the share, review, Facebook and LINE calls, and registers
 * one handler. That handler reports login, agreement, share and payment results back to Unity.
 * Requests from the game arrive as static methods, some taking a single |-separated string, and
 * results go to GameManager's JavaCall method as $-separated text built by CallCSharp.
 */
package com.meltetro.unity_sdk;

import android.util.Log;

import com.norlavex.platform.components.EglsPlatform;
import com.norlavex.support.interfaces.OnSimpleActionCallback;
import com.norlavex.support.interfaces.SDKActionHandler;
import com.norlavex.support.utils.AppUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

public class EglsSdk {
    private static final String TAG = "EGLS_SDK";
    private static UnityPlayerActivity mActivity;

    /**
     * Builds the message with String.format, so the number of %s slots must match args; for
     * example charge$onSuccess$%s with message ok sends charge$onSuccess$ok.
     */
    private static void CallCSharp(String Format, Object... args) {
        UnityPlayer.UnitySendMessage("GameManager", "JavaCall", String.format(Format, args));
    }

    public static void Init(UnityPlayerActivity activity) {
        mActivity = activity;
        Log.i(TAG, "Init-------");
        EglsPlatform.initActivity(mActivity, AppUtil.getVersionName(activity), new SDKActionHandler() {
            @Override
            public void onHandleInit(int state, String msg) {
                // Only state 0 is handled; any other init state is neither logged nor sent to
                // Unity.
                if (state == 0) {
                    Log.i(TAG, "初始化成功");
                    EglsPlatform.setEnableCRSignIn(true);
                }
            }

            @Override
            public void onHandleLogin(int status, String msg, String userId, String platformType, String token) {
                switch (status) {
                    case 0:
                        // 登录成功
                        Log.i(TAG, "登录成功回调 state:" + status + " type:" + platformType);
                        // On success all five fields are sent in order, status first, as in
                        // mLoginListener$onSuccess$0$msg$userId$type$token; statuses other than 0,
                        // 1 and 2 send nothing.
                        CallCSharp("mLoginListener$onSuccess$%s$%s$%s$%s$%s", status, msg, userId, platformType, token);
                        break;
                    case 1:
                        // 登录取消
                        Log.i(TAG, "登录取消回调-------");
                        CallCSharp("mLoginListener$onCancel");
                        break;
                    case 2:
                        // 登录失败
                        Log.i(TAG, "登录失败回调--------");
                        CallCSharp("mLoginListener$onFailed");
                        break;
                }
            }

            @Override
            public void onHandleTokenFailure() {
            }

            @Override
            public void onHandleAgreement(boolean quit) {
                Log.i(TAG, "用户协议确认页-------");
                // The flag is sent as 1 or 0 rather than true or false.
                CallCSharp("mLoginListener$onAgreement$%s", quit ? 1 : 0);
            }

            @Override
            public void onHandleShare(int state, int channelId, String msg) {
                // 分享回调提示
                Log.i(TAG, "分享回调 state:" + state + "type:" + channelId + "message:" + msg);
                // State, channel id and message are forwarded as they arrive, so state 0, channel
                // 3 and message done give share$0$3$done.
                CallCSharp("share$%s$%s$%s", state, channelId, msg);
            }

            @Override
            public void onHandleExit(boolean isCancel) {
            }

            @Override
            public void onHandlePay(int state, String message) {
                // Each of the three outcomes forwards the SDK's message text under its own tag;
                // states outside 0 to 2 send nothing to Unity.
                switch (state) {
                    case 0:
                        Log.i(TAG, "充值完成");
                        CallCSharp("charge$onSuccess$%s", message);
                        break;
                    case 1:
                        Log.i(TAG, "充值取消");
                        CallCSharp("charge$onCancel$%s", message);
                        break;
                    case 2:
                        Log.i(TAG, "充值异常");
                        CallCSharp("charge$onFailed$%s", message);
                        break;
                }
                // 商品购买结果回调
            }

            @Override
            public void onHandleChannelBind(int status, String platformType, String message) {
            }

            @Override
            public void onHandleAppsFlyerData(int state, int code, Map<String, String> data) {
            }
        });
    }

    // 手动调用登录
    public static void Login() {
        Log.i(TAG, "请求登录-------");
        // The result arrives later through onHandleLogin in the handler registered by Init.
        EglsPlatform.eglsLogin(1);
    }

    // 切换账号
    public static void Switch() {
        Log.i(TAG, "切换账号");
        EglsPlatform.eglsSwitch();
    }

    // 调用充值
    public static void Pay(String info) {
        Log.i(TAG, info);
        // The info string must hold exactly five |-separated fields, which are passed to eglsPay
        // in their given order. split drops trailing empty strings, so a|b|c|d| yields four parts
        // and the request is logged and dropped.
        String[] list = info.split("\\|");
        if (list.length != 5) {
            Log.i(TAG, "充值参数错误");
            return;
        }
        EglsPlatform.eglsPay(list[0], list[1], list[2], list[3], list[4]);
    }

    // 进入游戏
    public static void onEnterGame() {
        EglsPlatform.onEnterGame();
        Log.i(TAG, "当玩家登录进入到游戏服务器之后，请务必调用该方法");
    }

    // 分享
    public static void Share(String info) {
        Log.i(TAG, info);
        String[] list = info.split("\\|");
        if (list.length != 6) {
            Log.i(TAG, "分享参数错误");
            return;
        }
        // Fields run channel id, title, description, image, link, reward flag, as in
        // 3|t|d|img|url|1. The channel and flag must parse as integers or parseInt throws
        // NumberFormatException, and only a flag of 1 means a reward.
        int channelId = Integer.parseInt(list[0]);
        String title = list[1];
        String description = list[2];
        String image = list[3];
        String link = list[4];
        boolean hasReward = Integer.parseInt(list[5]) == 1;
        EglsPlatform.eglsShare(mActivity, channelId, title, description, image, link, hasReward);
    }

    // 五星好评
    public static void OpenFiveStar() {
        EglsPlatform.openFiveStarReview(mActivity, new OnSimpleActionCallback() {
            @Override
            public void onFinish() {
                Log.i(TAG, "评价操作完成");
                CallCSharp("fiveStarReview$onSuc");
            }
        });
    }

    // Facebook 加入与分享
    public static void OpenFacebook() {
        // The first callback reports a finished join as facebook$onJoin and the second a finished
        // share as facebook$onShare.
        EglsPlatform.openFacebookOperation(mActivity, true, true,
                new OnSimpleActionCallback() {
                    @Override
                    public void onFinish() {
                        Log.i(TAG, "加入操作完成");
                        CallCSharp("facebook$onJoin");
                    }
                }, new OnSimpleActionCallback() {
                    @Override
                    public void onFinish() {
                        Log.i(TAG, "分享操作完成");
                        CallCSharp("facebook$onShare");
                    }
                });
    }

    // LINEP
    public static void openLINEP() {
        // Uses the activity stored by Init and sends LINEP$onSuc to Unity once the promotion
        // callback finishes.
        EglsPlatform.openLINEPromotion(mActivity, new OnSimpleActionCallback() {
            @Override
            public void onFinish() {
                Log.i(TAG, "openLINEP操作完成");
                CallCSharp("LINEP$onSuc");
            }
        });
    }
}
