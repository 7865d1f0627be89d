/*
 * Ties window-layout tracking to the foreground page once init has registered lifecycle callbacks
 * on the Application. Each resume hands the Activity to SplitRuleRegister to start tracking, and
 * each pause stops it, so only the page in front is tracked. Callers may pass any Context, because
 * its application context is the one used.
 */
package com.wellebex.gmubase.split;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * 将折叠状态监听挂接到 Activity 生命周期：页面可见时注册窗口布局监听，离开前台时注销
 */
public class FoldingStateHelper {

    private static final FoldingStateHelper INSTANCE = new FoldingStateHelper();

    public static FoldingStateHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Registration needs the resumed Activity because tracking follows that page's
                // window.
                SplitRuleRegister.registerWindowInfoTracker(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Unregistering takes no Activity, so it relies on resume and pause alternating
                // for one page at a time.
                SplitRuleRegister.unRegisterWindowInfoTracker();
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
        });
    }
}
