/*
 * Static helpers that connect a Unity player to Android. onCreate stores the Activity as shared
 * context and starts a battery receiver, and onDestroy undoes both. The battery, metadata,
 * permission and package queries read that stored context, so they return empty, false or zero
 * when called before onCreate or after onDestroy. The storage size and string splitting helpers
 * need no context, and the message helpers forward text to Unity game objects.
 */
package com.meltetro.unity_util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Util {

    private static String TAG="UtilLog";


    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    @SuppressLint("StaticFieldLeak")
    private static Activity mActivity;

    /**
     * Must run before any context-dependent call. The context has to be an Activity, since the
     * cast throws ClassCastException otherwise. A null context leaves the earlier state and
     * receiver untouched.
     */
    public static void onCreate(Context context){
        if (context == null) return;
        mContext = context;
        mActivity = (Activity) context;
        Util.RegisterBatteryListen();
    }
    /**
     * Unregisters before clearing the fields because UnregisterBatteryListen returns early when
     * mContext is null, so the reverse order would leave the receiver registered.
     */
    public static void onDestroy(){
        UnregisterBatteryListen();
        mContext = null;
        mActivity = null;
    }

    /*获取电池信息*/
    private static float batteryLevel;
    /**
     * Both battery values stay 0 until the first broadcast arrives. The state is the raw integer
     * from the intent's status extra.
     */
    private static int batteryState;
    private static final BroadcastReceiver batteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Casting before dividing keeps the fraction: level 42 with scale 100 gives 0.42. A
            // missing scale defaults to 1, so the raw level comes back unchanged.
            batteryLevel = (float) intent.getIntExtra("level", 0) / intent.getIntExtra("scale", 1);
            batteryState = intent.getIntExtra("status", 0);
        }
    };
    public static float GetBatteryLevel(){
        return batteryLevel;
    }
    public static int GetBatteryState(){
        return batteryState;
    }
    private static void RegisterBatteryListen(){
        if (mContext == null) return;
        // Battery-changed is a sticky broadcast, so the receiver gets the current state soon after
        // registering instead of waiting for the next change.
        mContext.registerReceiver(batteryBroadcastReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }
    private static void UnregisterBatteryListen(){
        if (mContext == null) return;
        mContext.unregisterReceiver(batteryBroadcastReceiver);
    }


    /*获取路径空间总量或剩余*/
    public static long GetPathSize(String pathStr,boolean free){
        // A null or empty path returns 0 before StatFs is built.
        if (TextUtils.isEmpty(pathStr)){
            return 0;
        }
        StatFs sf = new StatFs(pathStr);
        // API 18 added the long getters, and older levels use the int getters. Their values are
        // widened into long locals before multiplying. Example: 4096-byte blocks, 1,000,000 blocks
        // and 250,000 available give a total of 4,096,000,000 and a free size of 1,024,000,000.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            long blockSizeLong = sf.getBlockSizeLong();
            long blockCountLong = sf.getBlockCountLong();
            long availableBlocksLong = sf.getAvailableBlocksLong();
            long totalSize = blockSizeLong*blockCountLong;
            long freeSize = availableBlocksLong*blockSizeLong;
            if (free){
                return freeSize;
            } else {
                return  totalSize;
            }
        } else{
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availableBlocks = sf.getAvailableBlocks();
            long totalSize_b = blockCount * blockSize;
            long freeSize_b = availableBlocks*blockSize;
            if (free){
                return freeSize_b;
            } else {
                return  totalSize_b;
            }
        }
    }

    /*获取字符串参数*/
    public static String GetMetaValue_String(String key) {
        if (mContext == null) {
            return "";
        }
        if (null == key) {
            return "";
        }
        String resultData = "";
        try {
            // Metadata comes from the manifest's application element. GET_META_DATA is required,
            // otherwise metaData is not filled in.
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    // Bundle.getString returns null for an absent key, so the result can be null
                    // rather than the empty string.
                    resultData = bundle.getString(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return resultData;
    }

    /*获取BOOL参数*/
    public static boolean GetMetaValue_Boolean(String key) {
        if (mContext == null) {
            return false;
        }
        if (null == key) {
            return false;
        }
        boolean resultData = false;
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    // An absent or non-boolean key yields false.
                    resultData = bundle.getBoolean(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return resultData;
    }

    /*获取Int参数*/
    public static int GetMetaValue_int(String key) {
        if (mContext == null) {
            return 0;
        }
        if (null == key) {
            return 0;
        }
        int resultData = 0;
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    // An absent or non-integer key yields 0.
                    resultData = bundle.getInt(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return resultData;
    }

    /*检查权限*/
    public static boolean CheckPermissions(String permission) {
        if (mContext == null) return false;
        // Checks whether either the calling process or this app holds the permission.
        int result = mContext.checkCallingOrSelfPermission(permission);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /*分析参数*/
    public static String[] SplitArg(String str,String regex){
        // A null input gives an empty array instead of throwing.
        String[] strEmpty = new String[0];
        if (str == null) return strEmpty;
        // regex is a regular expression, so "." or "|" must be escaped. Trailing empty parts are
        // dropped: "a,b,," split on "," gives ["a","b"].
        return str.split(regex);
    }

    /*检查是否安装这个app*/
    public static boolean CheckInstallApp(String packageName){
        if (mContext == null) return false;
        if (TextUtils.isEmpty(packageName)){
            return false;
        }
        // Flag 0 asks only for basic package info. Names are then compared by exact string match,
        // so only a full package name is found.
        List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                packageNames.add(packages.get(i).packageName);
            }
        }
        return packageNames.contains(packageName);
    }

    /*unity发送消息*/
    public static void UnitySendMessage(String gameObject,String functionName,String objectMsg){
        // If any argument is empty, including the payload, the message is dropped without notice.
        if (TextUtils.isEmpty(gameObject) || TextUtils.isEmpty(functionName) || TextUtils.isEmpty(objectMsg)){
            return;
        }
        UnityPlayer.UnitySendMessage(gameObject, functionName, objectMsg);
    }
    /*unity发送消息2*/
    public static void UnitySendMessage(String gameObject, String functionName, final String objectMsg, final Object... args){
        // A call with three strings and no extra arguments resolves to the other overload. Here
        // objectMsg is a format pattern, so "%s:%d" with "hp" and 5 sends "hp:5".
        if (TextUtils.isEmpty(gameObject) || TextUtils.isEmpty(functionName) || TextUtils.isEmpty(objectMsg)){
            return;
        }
        String resultStr = String.format(objectMsg,args);
        UnityPlayer.UnitySendMessage(gameObject, functionName, resultStr);
    }

    /*添加群*/
    public static boolean AddQQGroup(String groupNum,String key) {
        Intent intent = new Intent();
        // The key is appended as given after the encoded prefix. Any exception from starting the
        // activity is caught, so the method returns false when nothing can handle the URI.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    public static int GetSystemBrightness(){
        // Returns a fixed 255 without reading any system setting.
        return 255;
    }
    public static void SetSystemBrightness(int value){

    }

}
