// Stand-in for the SafeDK ad-monitoring SDK's touch detection: it only logs each touch.
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "activityOnTouch " + activity.getClass().getName() + " " + sdkPackage + " " + event.getAction());
    }
}
