/*
 * Initialises the shared core with this Application first, then the split rules, each time the
 * process starts.
 */
package com.wellebex.frameworkgmu;

import android.app.Application;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.split.SplitRuleInit;

public class GMUApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HybridCore.getInstance().init(this);
        new SplitRuleInit().initOnApplicationCreate(this);
    }
}
