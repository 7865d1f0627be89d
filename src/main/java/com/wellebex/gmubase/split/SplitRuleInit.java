/*
 * Sets up window splitting at app start when the main config enables it, registering a pair rule
 * between the two container activities and, in tab mode, a placeholder rule. Ratio and breakpoints
 * come from GmuSplitParamsReader, and the breakpoints are reduced to one minimum width and one
 * minimum smallest width in dp.
 */
package com.wellebex.gmubase.split;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;

/**
 * 窗口分裂初始化实例
 */
public class SplitRuleInit extends DefaultAppInitializerImpl {

    public static void initSplitRule(Context context) {
        // init must run first: class-based filters need its application context and the rules need
        // its rule controller; the pair filter must also exist before registerSplitRule reads the
        // filter set.
        SplitRuleRegister.init(context);
        // 注册分屏规则
        SplitRuleRegister.createSplitPairFilter(
                GMUActivity.class, SplitFragmentWrapperActivity.class, SplitRuleRegister.GMU_SPLIT_SECONDARY_INTENT_ACTION
        );
        float splitRatio = (float) GmuSplitParamsReader.splitRatio();
        String[] breakPoints = GmuSplitParamsReader.splitBreakPoints();
        // The smallest width and the smallest height over all breakpoints are kept, and entries not
        // of the form a_b are skipped.
        int minWidth = Integer.MAX_VALUE, minHeight = Integer.MAX_VALUE;
        // With the default md_md, lg_sm, xl_sm the widths are 600, 840, 1200 and the heights 900,
        // 480, 480, giving minimums of 600 and 480.
        for (String bp : breakPoints) {
            String[] split = bp.split("_");
            if (split.length == 2) {
                int width = breakPointToWidth(split[0]);
                int height = breakPointToHeight(split[1]);
                minWidth = Math.min(minWidth, width);
                minHeight = Math.min(minHeight, height);
            }
        }
        // Still MAX_VALUE only if no entry split into exactly two parts.
        if (minWidth == Integer.MAX_VALUE) {
            minWidth = SplitRuleRegister.WIDTH_DP_MEDIUM;
            minHeight = SplitRuleRegister.HEIGHT_DP_MEDIUM;
        }
        SplitRuleRegister.registerSplitRule(splitRatio, minWidth, minHeight);
        if (!TextUtils.isEmpty(GmuSplitParamsReader.tabAction())) {
            SplitRuleRegister.createSplitPlaceholderFilter(
                    GMUActivity.class, SplitPlaceHolderActivity.class, splitRatio, minWidth, minHeight);
        }
    }

    private static int breakPointToWidth(String bp) {
        switch (bp) {
            case "lg":
                return SplitRuleRegister.WIDTH_DP_EXPAND;
            case "xl":
                return SplitRuleRegister.WIDTH_DP_LARGE;
        }
        return SplitRuleRegister.WIDTH_DP_MEDIUM;
    }

    /**
     * Only sm maps to 480; md, lg or any other name maps to 900.
     */
    private static int breakPointToHeight(String bp) {
        switch (bp) {
            case "sm":
                return SplitRuleRegister.HEIGHT_DP_MEDIUM;
        }
        return SplitRuleRegister.HEIGHT_DP_EXPAND;
    }

    @Override
    public boolean initOnApplicationCreate(Application application) {
        if (GmuSplitParamsReader.splitEnable()) {
            initSplitRule(application);
            return true;
        }
        return false;
    }

    @Override
    public int priority() {
        return 100;
    }
}
