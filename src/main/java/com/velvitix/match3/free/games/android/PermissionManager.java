/*
 * Collects runtime permissions, drops any already granted, and asks for the rest through the
 * system dialog no more than once per two days, keeping the last-ask time in shared preferences.
 * Callers add permissions, check shouldRequestPermissions, then call askForPermissions, and
 * onRequestPermissionsResult prunes whatever the user grants. Static helpers read the notification
 * setting and open the notification settings for the current Unity activity.
 */
package com.velvitix.match3.free.games.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PermissionManager implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "PermissionManager";
    private static final int REQUESTCODE = 1000;

    public static boolean isNotificationEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(UnityPlayer.currentActivity);
        boolean isOpened = notificationManagerCompat.areNotificationsEnabled();
        Log.d(TAG, "isNotificationEnabled = " + isOpened);
        return isOpened;
    }

    public static void intentToNotification() {
        Activity activity = UnityPlayer.currentActivity;
        try {
            Intent intent = new Intent();
            Uri packageURI = Uri.fromParts("package", activity.getPackageName(), null);

            // From API 26 the app's own notification settings page opens, keyed by package name;
            // older versions open the app details page, addressed by the package: URI built above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            } else {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(packageURI);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(activity, intent);
        } catch (Exception e) {
            // Any failure to build or launch that page, such as no activity handling the action,
            // falls back to the general settings screen.
            Log.e(TAG, "Jump failed: " + e.getMessage());
            Intent intent = new Intent("android.settings.SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);
        }
    }

    /**
     * Pending permissions, created lazily by addPermissions; null and empty both mean there is
     * nothing to ask.
     */
    private ArrayList<String> askPermissions;

    public void addPermissions(String permission) {
        Log.d(TAG, "addPermissions = " + permission);
        if (askPermissions == null) {
            askPermissions = new ArrayList<>();
        }
        // Duplicates are skipped, so adding the same permission twice leaves one entry.
        if (!askPermissions.contains(permission)) {
            askPermissions.add(permission);
        }
    }

    public boolean shouldRequestPermissions(Context context) {
        Log.d(TAG, "shouldRequestPermissions_1");

        if (askPermissions == null || askPermissions.isEmpty()) {
            return false;
        }

        Log.d(TAG, "shouldRequestPermissions_2");

        // Granted permissions are gathered first and removed afterwards, because removing inside a
        // loop over the same list would throw ConcurrentModificationException.
        ArrayList<String> grantedPermissions = new ArrayList<String>();
        for (String p : askPermissions) {
            if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(p);
            }
        }

        Log.d(TAG, "shouldRequestPermissions_3");

        for (String gp : grantedPermissions) {
            askPermissions.remove(gp);
        }

        Log.d(TAG, "shouldRequestPermissions_4");

        // True only when at least one permission is still ungranted; as a side effect, granted
        // ones have been dropped from the list.
        return !askPermissions.isEmpty();
    }

    public void askForPermissions(Activity activity) {
        Log.d(TAG, "askForPermissions!");

        if (askPermissions == null || askPermissions.isEmpty()) {
            return;
        }

        // Ask at most once every two days
        long lastAskTS = getLastAskTimeStamp(activity);
        long currTS = System.currentTimeMillis();
        // The window is 2*24*60*60*1000 = 172,800,000 ms, which fits in an int, and a zero
        // timestamp means no earlier ask. Example: an ask one day ago gives 86,400,000 <
        // 172,800,000, so nothing is requested.
        if (lastAskTS != 0 && (currTS - lastAskTS) < (2 * 24 * 60 * 60 * 1000)) {
            return;
        }
        // Saved before the request, so the two-day window counts from this ask whatever the user
        // answers.
        saveLastAskTimeStamp(activity, currTS);

        String[] permissionsArray = new String[askPermissions.size()];
        ActivityCompat.requestPermissions(activity, askPermissions.toArray(permissionsArray), REQUESTCODE);
    }

    private long getLastAskTimeStamp(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("PermissionPrefs", Context.MODE_PRIVATE);
        return sp.getLong("last_ask_pms_ts", 0);
    }

    private void saveLastAskTimeStamp(Activity activity, long timeStamp) {
        SharedPreferences sp = activity.getSharedPreferences("PermissionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("last_ask_pms_ts", timeStamp);
        editor.commit();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUESTCODE) {
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Only granted permissions leave the list; denied ones stay pending for the next
                // ask.
                askPermissions.remove(permission);
            }
        }
    }

    /**
     * Logs a SafeDK tag, then starts the activity, or does nothing when the intent is null.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same as the Activity variant but takes any Context; intentToNotification's first attempt
     * goes through this one.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
