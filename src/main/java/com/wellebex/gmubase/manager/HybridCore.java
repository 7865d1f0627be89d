/*
 * Process-wide singleton that holds the Application passed at startup and the most recently
 * resumed Activity. Lifecycle callbacks registered in init keep that Activity current. It also
 * exposes a main-looper Handler for posting work to the UI thread. Until init runs, both getters
 * return null.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 混合框架核心：持有 Application、主线程 Handler 与当前前台 Activity
 */
public class HybridCore {

    /**
     * Bound to the main looper when the class loads, so code on any thread can post through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final HybridCore INSTANCE = new HybridCore();

    private Application application;

    private Activity currentActivity;

    public static HybridCore getInstance() {
        return INSTANCE;
    }

    /**
     * 由 Application.onCreate 调用，通过生命周期回调跟踪前台 Activity
     */
    public void init(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Every resume overwrites the field, so it names whichever Activity came to the
                // front last.
                currentActivity = activity;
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
                // Cleared only while the destroyed Activity is still the recorded one, so
                // destroying a background Activity leaves the front one in place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    public Application getApplication() {
        return application;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
