/*
 * Activity lifecycle listener that reacts only to resumes: each resume of an activity it is
 * registered for calls the handler given at construction to request unfinished transactions, and
 * every other callback does nothing.
 */
package com.pridelor.matchcity.sdk.gpBilling;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Asks the handler for unfinished transactions whenever an activity resumes, so purchases that
 * finished while the game was away reach Unity.
 */
public class GooglePlayBillingLifecycle implements Application.ActivityLifecycleCallbacks {
    private final GooglePlayBillingHandler m_handler;

    public GooglePlayBillingLifecycle(GooglePlayBillingHandler handler) {
        m_handler = handler;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every resume, so an unfinished purchase can be reported to Unity again after
        // each pause and resume.
        m_handler.requestUnFinishedTransaction();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
