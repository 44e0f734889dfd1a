/*
 * Robolectric tests of the app's Android side: that start creates the application and the game
 * activity, how the activity passes on touch results, notch detection per brand, and the helpers
 * for country code, elapsed clock, notification settings and runtime permissions. Tests launch
 * MyUnityPlayerActivity through its full setup where the code under test reads
 * UnityPlayer.currentActivity or needs an activity. The notch tests set the brand, system property
 * or feature before launch, and a fresh ScreenAdapter afterwards reads the answer cached at start.
 */
package com.velvitix.match3.free.games.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

/** App start, activity, touch, screen, country, clock, notifications, permissions. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static Activity launch() {
        return Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get();
    }

    private static boolean notchOf(String brand) {
        // The brand is set before launch because the notch is worked out at start; a new
        // ScreenAdapter reads that cached answer.
        ShadowBuild.setBrand(brand);
        launch();
        return new ScreenAdapter().GetHasNotchInScreen();
    }

    @Test
    public void startCreatesTheAppAndTheActivityAndCachesTheNotch() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The application class's start log appears exactly once, so its onCreate ran once for the
        // process.
        assertEquals(1, ShadowLog.getLogsForTag("SafeDK").stream()
                .filter(log -> log.msg.startsWith("appClassOnCreateBefore")).count());

        // The property stays set to 1 for the launches below; a Xiaomi brand then reads as notched
        // while Google does not.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        Activity activity = launch();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(notchOf("Xiaomi"));
        assertFalse(notchOf("Google"));
    }

    @Test
    public void touchReturnsWhatTheNormalDispatchReturns() {
        Activity activity = launch();
        // With no listener the normal dispatch returns false; a decor-view listener that consumes
        // the event makes it true, so the activity passes that result on unchanged.
        assertFalse(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0)));

        activity.getWindow().getDecorView().setOnTouchListener((view, event) -> true);
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0)));
    }

    @Test
    public void oppoFollowsItsFeatureAndBrandsMatchExactly() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // With the feature present only the exact brand "OPPO" counts as notched; lowercase "oppo"
        // does not, and without the feature OPPO does not either.
        shadowOf(packageManager).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(notchOf("OPPO"));
        assertFalse(notchOf("oppo"));
        shadowOf(packageManager).setSystemFeature("com.oppo.feature.screen.heteromorphism", false);
        assertFalse(notchOf("OPPO"));

        // The Android version reported is the SDK level of the running platform.
        assertEquals(Build.VERSION.SDK_INT, new ScreenAdapter().GetAndroidVersion());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryIsTheActivityLocaleOrEmpty() {
        launch();
        // The country comes from the activity's locale, FR under the fr-rFR qualifier; with no
        // current activity it is an empty string rather than an exception.
        assertEquals("FR", CountryCodeHandler.getCountryCode());
        UnityPlayer.currentActivity = null;
        assertEquals("", CountryCodeHandler.getCountryCode());
    }

    @Test
    public void clockFollowsElapsedRealtime() throws Exception {
        // getElapsedRealtime is private and static, so it is reached by reflection and invoked
        // with a null target.
        Method getElapsedRealtime = LocalTimeHandler.class.getDeclaredMethod("getElapsedRealtime");
        getElapsedRealtime.setAccessible(true);
        long before = (long) getElapsedRealtime.invoke(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Advancing the clock 5 seconds raises the value by 5000, and it equals
        // SystemClock.elapsedRealtime, so it counts milliseconds since boot.
        assertEquals(before + 5000, (long) getElapsedRealtime.invoke(null));
        assertEquals(SystemClock.elapsedRealtime(), (long) getElapsedRealtime.invoke(null));
    }

    @Test
    public void notificationsFollowTheSwitchAndOpenTheAppSettings() {
        Activity activity = launch();
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        shadowOf(notificationManager).setNotificationsEnabled(false);
        // The check follows the notification manager's switch both ways.
        assertFalse(PermissionManager.isNotificationEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(PermissionManager.isNotificationEnabled());

        // It opens the app's notification settings for this package, flagged as a new task.
        PermissionManager.intentToNotification();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void permissionsAreAskedForOnceEveryTwoDays() {
        Activity activity = launch();
        PermissionManager permissions = new PermissionManager();
        // CAMERA added twice is asked for once, in insertion order with RECORD_AUDIO, under
        // request code 1000.
        permissions.addPermissions(Manifest.permission.CAMERA);
        permissions.addPermissions(Manifest.permission.CAMERA);
        permissions.addPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(permissions.shouldRequestPermissions(activity));

        permissions.askForPermissions(activity);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, first.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, first.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA granted, RECORD_AUDIO still counts as pending, yet a second ask within two
        // days sends nothing: the last request is the same object.
        assertTrue(permissions.shouldRequestPermissions(activity));
        permissions.askForPermissions(activity);
        assertSame(first, shadowOf(activity).getLastRequestedPermission());

        // Moving the stored last-ask time back 2 days and 1 minute (172,860,000 ms) lets the next
        // ask go out, and it names only the permission not yet granted.
        long twoDaysAgo = System.currentTimeMillis() - Duration.ofDays(2).plusMinutes(1).toMillis();
        activity.getSharedPreferences("PermissionPrefs", Context.MODE_PRIVATE).edit().putLong("last_ask_pms_ts", twoDaysAgo).commit();
        permissions.askForPermissions(activity);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once both are granted nothing is pending.
        assertFalse(permissions.shouldRequestPermissions(activity));
    }

    @Test
    public void onlyGrantedResultsOfTheOwnRequestLeaveThePendingList() {
        Activity activity = launch();
        PermissionManager permissions = new PermissionManager();
        permissions.addPermissions(Manifest.permission.CAMERA);
        String[] camera = {Manifest.permission.CAMERA};

        // A result under another request code is ignored and a denial keeps the permission
        // pending; only a grant under code 1000 removes it, and since the shadow never granted
        // CAMERA here, the pending list rather than the system state decides.
        permissions.onRequestPermissionsResult(7, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        permissions.onRequestPermissionsResult(1000, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.shouldRequestPermissions(activity));
        permissions.onRequestPermissionsResult(1000, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(permissions.shouldRequestPermissions(activity));
    }
}
