/*
 * onCreate passes the instance to SafeDK's DexBridge, then a static wrapper prints a marker and
 * runs Application.onCreate through a private helper.
 */
package com.velvitix.match3.free.games.android;

import android.app.Application;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class MyApplication extends Application {
    public static void safedk_MyApplication_onCreate_514fefcfa3b5324efe4a83eeb8c44cae(MyApplication application) {
        System.out.println("MyApplication--onCreate");
        application.super$onCreate();
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/velvitix/match3/free/games/android/MyApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_MyApplication_onCreate_514fefcfa3b5324efe4a83eeb8c44cae(this);
    }

    /**
     * A static method cannot use super, so this private instance method gives the static wrapper a
     * way to run Application.onCreate.
     */
    private void super$onCreate() {
        super.onCreate();
    }
}
