/*
 * Main Unity activity built on the Firebase messaging activity: after normal creation it runs
 * notch detection once, and it reports every touch to SafeDK before the normal dispatch.
 */
package com.velvitix.match3.free.games.android;

import android.os.Bundle;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.unity3d.player.UnityPlayer;

public class MyUnityPlayerActivity extends MessagingUnityPlayerActivity {
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        System.out.println("MyUnityPlayerActivity--onCreate");
        super.onCreate(savedInstanceState);

        ScreenAdapter.init(UnityPlayer.currentActivity);
    }
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        DetectTouchUtils.activityOnTouch(this, "com.google.firebase.messaging", motionEvent);
        // Returns the parent's result, so reporting the touch never changes how the event is
        // handled.
        return super.dispatchTouchEvent(motionEvent);
    }
}
