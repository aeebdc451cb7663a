/*
 * Wraps the Bugly CrashReport API in static methods so the game can set crash-report metadata and
 * trigger test crashes by name. onCreate stores the context and starts crash reporting, and the
 * setters reuse that stored context. The setters therefore depend on onCreate having first
 * received a non-null context.
 */
package com.meltetro.unity_sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class BuglySdk {

    @SuppressLint("StaticFieldLeak")
    private static Context CurrentContext;

    public static void onCreate(Context context) {
        // A null context returns early, so any previously stored context stays in place and crash
        // reporting is not initialized by this call.
        if (context == null) {
            return;
        }
        CurrentContext = context;
        CrashReport.initCrashReport(context);
    }

    public static void onDestroy() {
    }

    // 设置应用渠道号
    public static void SetAppChannel(String AppChannel) {
        CrashReport.setAppChannel(CurrentContext, AppChannel);
    }

    // 设置App的版本号
    public static void SetAppVersion(String AppVersion) {
        CrashReport.setAppVersion(CurrentContext, AppVersion);
    }

    // 设置App的包名
    public static void SetAppPackageName(String AppPackageName) {
        CrashReport.setAppPackage(CurrentContext, AppPackageName);
    }

    // 设置用户ID
    public static void SetUserId(String UserId) {
        CrashReport.setUserId(CurrentContext, UserId);
    }

    // 自定义键值对(用户数据key-value映射表，可用于自定义查询)
    public static void SetUserData(String Key, String Value) {
        CrashReport.putUserData(CurrentContext, Key, Value);
    }

    // java抛异常方式
    public static void TestJavaCrash() {
        CrashReport.testJavaCrash();
    }

    // 模拟ANR异常
    public static void TestANRCrash() {
        CrashReport.testANRCrash();
    }
}
