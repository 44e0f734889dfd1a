/*
 * Detects whether the screen has a notch by matching the device brand to a brand-specific check,
 * and stores the answer in a static flag that init sets and GetHasNotchInScreen reads. Each check
 * asks the system in its own way, through a package feature, a class loaded by reflection or a
 * framework resource, and any failure yields false. Brands not listed also yield false.
 */
package com.velvitix.match3.free.games.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class ScreenAdapter {
    /**
     * Stays false until init runs, and is shared by every instance because it is static.
     */
    static Boolean isSpecialShape = false;
    public static void init(Activity activity)
    {
        isSpecialShape = hasNotchInScreen(activity);
        Log.d("isSpecialShape:", isSpecialShape.toString());
    }

    /**
     * An instance method reading the static flag, so any ScreenAdapter object sees the value from
     * the last init.
     */
    public boolean GetHasNotchInScreen()
    {
        Log.d("GetHasNotchInScreen:", isSpecialShape.toString());
        return isSpecialShape;
    }

    public int GetAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    // 获取是否有刘海(boolean)
    public static boolean hasNotchInScreen(Context context) {
        String brand = getDeviceBrand();

        // Brand strings are compared exactly, case included, so a brand spelled any other way
        // takes the default and reports no notch.
        switch (brand){
            case "HUAWEI":
                return hasNotchInScreenHuawei(context);
            case "OPPO":
                return hasNotchInScreenOppo(context);
            case "Xiaomi":
                return hasNotchInScreenXiaomi(context);
            case "Vivo":
                return hasNotchInScreenVivo(context);
            case "samsung":
                return hasNotchInScreenSamsung(context);
            default:
                return false;
        }
    }

    // 获取手机品牌
    static String getDeviceBrand(){
        String brand = Build.BRAND;
        Log.d("SA", "brand：" + brand);
        return brand;
    }

    // OPPO 判断是否有刘海
    static boolean hasNotchInScreenOppo(Context context) {
        try{
            return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        }catch (Throwable e){
            return false;
        }

    }

    // 华为 判断是否有刘海
    static boolean hasNotchInScreenHuawei(Context context) {
        // The inner catches log the usual reflection failures; the outer Throwable catch also
        // covers Errors, which those Exception catches miss, so detection cannot break init.
        try{
            try {
                Class HwNotchSizeUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                // The Class object is passed as the receiver, which is ignored for a static
                // method; otherwise invoke throws, and a null result fails the unboxing cast, and
                // both land in the Exception catch and return false.
                return (boolean) get.invoke(HwNotchSizeUtil);
            } catch (ClassNotFoundException e) {
                Log.e("SA", "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("SA", "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                Log.e("SA", "hasNotchInScreen Exception");
            }
            return false;
        }catch (Throwable e){
            return false;
        }
    }

    // VIVO 判断是否有刘海
    static boolean hasNotchInScreenVivo(Context context) {
        try{
            try {
                Class FtFeature = context.getClassLoader().loadClass("android.util.FtFeature");
                Method get = FtFeature.getMethod("isFeatureSupport", int.class);
                // Same reflection pattern as above but with one int argument, and the result is
                // unboxed to boolean.
                return (boolean) get.invoke(FtFeature, 0x00000020);
            } catch (ClassNotFoundException e) {
                Log.e("SA", "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("SA", "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                Log.e("SA", "hasNotchInScreen Exception");
            }
            return false;
        }catch (Throwable e){
            return false;
        }
    }

    // 小米 判断是否有刘海
    static boolean hasNotchInScreenXiaomi(Context context) {
        try{
            try {
                Class SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
                //参数类型
                Class[] paramTypes = {String.class, int.class};

                Method get = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = {"ro.miui.notch", 0};
                // Reads the integer system property named in params, defaulting to 0; only the
                // value 1 counts as a notch, so 0, 2 or a missing property all give false.
                int isNotch = (int) get.invoke(SystemProperties, params);
                return isNotch == 1;
            } catch (ClassNotFoundException e) {
                Log.e("SA", "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("SA", "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                Log.e("SA", "hasNotchInScreen Exception");
            }
            return false;
        }catch (Throwable e){
            return false;
        }
    }

    // 三星 判断是否有刘海
    static boolean hasNotchInScreenSamsung(Context context) {
        try{
            try {
                Resources res = context.getResources();
                int resourceId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
                // getIdentifier returns 0 when the framework has no such resource, which gives a
                // null spec and false; an existing but empty string also gives false.
                String spec = resourceId > 0 ? res.getString(resourceId) : null;
                return !(spec == null || TextUtils.isEmpty(spec));
            } catch (Exception e) {
                Log.w("SA", "Can not update hasDisplayCutout. " + e.toString());
            }
            return false;
        }catch (Throwable e){
            return false;
        }
    }
}
