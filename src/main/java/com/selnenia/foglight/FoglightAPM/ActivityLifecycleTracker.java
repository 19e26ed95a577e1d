/*
 * Registered with the application, this tracker forwards only resume and pause to the owning
 * agent's startScreen and endScreen, and every other callback is empty. Android pauses the leaving
 * activity before it resumes the next one. Each endScreen therefore closes the screen that the
 * previous resume opened.
 */
package com.selnenia.foglight.FoglightAPM;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Records each activity as an app screen: the screen starts when the activity resumes and ends
 * when it pauses, named by the activity's simple class name.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    final FoglightAgent owner;

    ActivityLifecycleTracker(FoglightAgent agent) {
        owner = agent;
    }

    public void onActivityResumed(Activity activity) {
        owner.startScreen(activity.getClass().getSimpleName());
    }

    public void onActivityPaused(Activity activity) {
        owner.endScreen();
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
