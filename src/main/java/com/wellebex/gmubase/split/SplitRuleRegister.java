/*
 * Wraps Jetpack WindowManager activity embedding and window layout tracking in static state. init
 * stores the application context and controllers and adds an always-expand rule; pair filters then
 * build up in a shared set until registerSplitRule turns them into one SplitPairRule, and a
 * placeholder rule can be added alongside. A layout callback running on a single background thread
 * maps folding features into foldState and tells registered listeners. The breakpoint helpers
 * classify dp sizes using the same thresholds that SplitRuleInit uses for its minimums.
 */
package com.wellebex.gmubase.split;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.core.util.Consumer;
import androidx.window.embedding.ActivityEmbeddingController;
import androidx.window.embedding.ActivityFilter;
import androidx.window.embedding.ActivityRule;
import androidx.window.embedding.EmbeddingAspectRatio;
import androidx.window.embedding.RuleController;
import androidx.window.embedding.SplitAttributes;
import androidx.window.embedding.SplitController;
import androidx.window.embedding.SplitPairFilter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.embedding.SplitPlaceholderRule;
import androidx.window.embedding.SplitRule;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 分裂窗口规则注册工具
 */
public class SplitRuleRegister {

    private static final String TAG = "SplitRuleRegister";

    /**
     * 折叠状态（未知）
     */
    public static final int FOLD_STATE_UNKNOWN = 0;
    /**
     * 折叠状态（平铺/展开）
     */
    public static final int FOLD_STATE_FLAT = 1;
    /**
     * 折叠状态（半折叠）
     */
    public static final int FOLD_STATE_HALF_OPENED = 2;
    /**
     * 折叠状态（完全折叠）
     */
    public static final int FOLD_STATE_FOLDED = 3;
    /**
     * Source-only annotation that limits fold state ints to the four constants above for lint
     * checks.
     */
    @IntDef({FOLD_STATE_UNKNOWN, FOLD_STATE_FLAT, FOLD_STATE_HALF_OPENED, FOLD_STATE_FOLDED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FoldState {
    }

    /**
     * Secondary intent action that SplitRuleInit passes when pairing GMUActivity with
     * SplitFragmentWrapperActivity.
     */
    public static final String GMU_SPLIT_SECONDARY_INTENT_ACTION = "gmu_split_intent_action";
    /**
     * Dp thresholds shared by the breakpoint helpers at the end of this class and by SplitRuleInit
     * when it turns breakpoint names into minimum sizes.
     */
    public static final int WIDTH_DP_SMALL = 320;
    public static final int WIDTH_DP_MEDIUM = 600;
    public static final int HEIGHT_DP_MEDIUM = 480;
    public static final int WIDTH_DP_EXPAND = 840;
    public static final int HEIGHT_DP_EXPAND = 900;
    public static final int WIDTH_DP_LARGE = 1200;

    /**
     * Set by init; the class-based filter and placeholder methods build component names from it,
     * so they need init to have run.
     */
    private static Context applicationContext;

    private static RuleController ruleController;

    private static WindowInfoTrackerCallbackAdapter windowInfoTracker;
    /**
     * One thread delivers layout reports for every registration, so registering again after
     * unRegisterWindowInfoTracker starts no new thread.
     */
    private static final Executor layoutInfoExecutor = Executors.newSingleThreadExecutor();
    private static LayoutStateChangeCallback layoutStateChangeCallback;

    /**
     * Filters collected by createSplitPairFilter and handed together to the single pair rule built
     * in registerSplitRule.
     */
    private static final Set<SplitPairFilter> splitPairFilters = new HashSet<>();

    /**
     * Stays false until init finds the embedding support status to be SPLIT_AVAILABLE.
     */
    public static boolean deviceSplitEnable = false;

    private static ActivityEmbeddingController activityEmbeddingController;

    /**
     * Listeners are called in insertion order from the tracker's executor thread, while they are
     * added and removed on the main thread, so the list is copied on write.
     */
    private static List<FoldStateChangeListener> foldStateChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Last state reported by the layout callback; it starts as unknown and is written on the
     * tracker's executor thread.
     */
    @FoldState
    public static int foldState = FOLD_STATE_UNKNOWN;
    /**
     * Becomes true at the first reported folding feature and is not reset, so an empty feature
     * list is read as folded only on a device that has reported a hinge.
     */
    private static boolean hasSeenFoldingFeature = false;

    public static void init(Context context) {
        SplitRuleRegister.applicationContext = context.getApplicationContext();
        SplitRuleRegister.ruleController = RuleController.getInstance(context);
        // 判断设备是否支持分屏
        deviceSplitEnable = SplitController.getInstance(context).getSplitSupportStatus() == SplitController.SplitSupportStatus.SPLIT_AVAILABLE;
        SplitRuleRegister.activityEmbeddingController = ActivityEmbeddingController.getInstance(context);
        FoldingStateHelper.getInstance().init(context);
        // 注册肯定不分屏显示的 Activity
        registerExpandedActivityRule(context);
    }

    /**
     * 注册一个 ActivityRule，用于标记哪些 Activity 始终需要全屏显示，不允许分屏显示
     *
     * @param context
     */
    private static void registerExpandedActivityRule(Context context) {
        // FragmentWrapperActivity is matched by component alone, with no intent action, so every
        // launch of it opens full-window.
        ComponentName componentName = new ComponentName(context, FragmentWrapperActivity.class);
        ActivityFilter activityFilter = new ActivityFilter(componentName, null);
        Set<ActivityFilter> activityFilters = new HashSet<>();
        activityFilters.add(activityFilter);
        // 标记该类 Activity 始终需要全屏显示
        ActivityRule activityRule = new ActivityRule.Builder(activityFilters).setAlwaysExpand(true).build();
        ruleController.addRule(activityRule);
    }

    /**
     * Both overloads add to the filter set only on API levels above S (31); on older levels the
     * call does nothing and no split pair is formed.
     */
    public static void createSplitPairFilter(ComponentName primaryActivity, ComponentName secondaryActivity,
                                             String secondaryIntentAction) {
        // 仅在 SDK 31 以上注册分屏规则
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            SplitPairFilter filter = new SplitPairFilter(primaryActivity, secondaryActivity, secondaryIntentAction);
            splitPairFilters.add(filter);
        }
    }

    public static void createSplitPairFilter(Class<?> primaryActivity, Class<?> secondaryActivity,
                                             String secondaryIntentAction) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            SplitPairFilter filter = new SplitPairFilter(
                    new ComponentName(applicationContext, primaryActivity),
                    new ComponentName(applicationContext, secondaryActivity),
                    secondaryIntentAction);
            splitPairFilters.add(filter);
        }
    }

    public static void createSplitPlaceholderFilter(
            Class<?> primaryActivity, Class<?> placeholderActivity, float splitRatio, int minWidthDp, int minSmallestWidthDp) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            SplitPlaceholderRule placeholderRule;
            ActivityFilter activityFilter = new ActivityFilter(new ComponentName(applicationContext, primaryActivity), null);
            Set<ActivityFilter> activityFilters = new HashSet<>();
            activityFilters.add(activityFilter);
            SplitAttributes splitAttributes = new SplitAttributes.Builder()
                    .setSplitType(SplitAttributes.SplitType.ratio(splitRatio))
                    .setLayoutDirection(SplitAttributes.LayoutDirection.LEFT_TO_RIGHT)
                    .build();
            // When the primary activity starts in a window that meets the limits, the placeholder
            // fills the secondary side; finishing the placeholder always finishes the primary too,
            // and since it is not sticky it is finished when the window gets too small to split.
            // minWidthDp and minSmallestWidthDp receive the same width and height minimums as the
            // pair rule.
            placeholderRule = new SplitPlaceholderRule.Builder(
                    activityFilters, new Intent(applicationContext, placeholderActivity))
                    .setDefaultSplitAttributes(splitAttributes)
                    .setMinWidthDp(minWidthDp)
                    .setMinSmallestWidthDp(minSmallestWidthDp)
                    .setMaxAspectRatioInPortrait(EmbeddingAspectRatio.ratio(1.5f))
                    .setFinishPrimaryWithPlaceholder(SplitRule.FinishBehavior.ALWAYS)
                    .setSticky(false)
                    .build();
            ruleController.addRule(placeholderRule);
        }
    }

    public static void registerSplitRule(float splitRatio, int minWidthDp, int minSmallestWidthDp) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            SplitPairRule splitPairRule;

            SplitAttributes splitAttributes = new SplitAttributes.Builder()
                    .setSplitType(SplitAttributes.SplitType.ratio(splitRatio))
                    .setLayoutDirection(SplitAttributes.LayoutDirection.LEFT_TO_RIGHT)
                    .build();
            // Uses every filter added so far. Finishing the secondary finishes an adjacent primary
            // only in tab mode, while finishing the primary always finishes the secondary, and
            // clear-top removes the existing secondary container when a new split with the same
            // primary is created. The portrait limit of 1.5 keeps portrait windows taller than 1.5
            // times their width from splitting.
            splitPairRule = new SplitPairRule.Builder(splitPairFilters)
                    .setDefaultSplitAttributes(splitAttributes)
                    .setMinWidthDp(minWidthDp)
                    .setMinSmallestWidthDp(minSmallestWidthDp)
                    .setMaxAspectRatioInPortrait(EmbeddingAspectRatio.ratio(1.5f))
                    .setFinishPrimaryWithSecondary(
                            GmuSplitParamsReader.isTabMode() ? SplitRule.FinishBehavior.ADJACENT : SplitRule.FinishBehavior.NEVER)
                    .setFinishSecondaryWithPrimary(SplitRule.FinishBehavior.ALWAYS)
                    .setClearTop(true)
                    .build();
            ruleController.addRule(splitPairRule);
        }
    }

    public static boolean isActivityEmbedded(Activity activity) {
        // 仅在 SDK 31 以上且开启分屏时判断
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S && GmuSplitParamsReader.splitEnable()) {
            return activityEmbeddingController.isActivityEmbedded(activity);
        } else {
            return false;
        }
    }

    public static void registerWindowInfoTracker(Activity activity) {
        // Only the first call registers, bound to the activity passed then; later calls are
        // ignored until unRegisterWindowInfoTracker clears the adapter.
        if (windowInfoTracker == null) {
            windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
            layoutStateChangeCallback = new LayoutStateChangeCallback();
            windowInfoTracker.addWindowLayoutInfoListener(
                    activity, layoutInfoExecutor, layoutStateChangeCallback
            );
        }
    }

    public static void unRegisterWindowInfoTracker() {
        if (windowInfoTracker != null) {
            // The callback field is left set but is replaced by a fresh instance on the next
            // registration.
            windowInfoTracker.removeWindowLayoutInfoListener(layoutStateChangeCallback);
            windowInfoTracker = null;
        }
    }

    public static void addFoldStateChangeListener(FoldStateChangeListener listener) {
        foldStateChangeListeners.add(listener);
    }

    public static void removeFoldStateChangeListener(FoldStateChangeListener listener) {
        foldStateChangeListeners.remove(listener);
    }

    /**
     * Runs on the caller's thread, which for the layout callback is the tracker executor, so
     * listeners must move any UI work to the main thread themselves.
     */
    public static void notifyFoldStateChanged(int foldState) {
        for (FoldStateChangeListener listener : foldStateChangeListeners) {
            listener.onFoldStateChanged(foldState);
        }
    }

    public interface FoldStateChangeListener {

        void onFoldStateChanged(int foldState);

    }

    /**
     * Turns each WindowLayoutInfo into foldState; listeners are told on every FLAT or HALF_OPENED
     * report, even when the state has not changed.
     */
    public static class LayoutStateChangeCallback implements Consumer<WindowLayoutInfo> {
        @Override
        public void accept(WindowLayoutInfo newLayoutInfo) {
            List<DisplayFeature> displayFeatures = newLayoutInfo.getDisplayFeatures();
            // No features is taken as folded only straight after a half-opened state: for example,
            // FLAT then an empty list keeps FLAT, while HALF_OPENED then an empty list gives
            // FOLDED.
            if (displayFeatures.isEmpty()) {
                if (hasSeenFoldingFeature && foldState == SplitRuleRegister.FOLD_STATE_HALF_OPENED) {
                    LogUtils.d(TAG, "监听折叠变化： 完全折叠");
                    foldState = SplitRuleRegister.FOLD_STATE_FOLDED;
                    notifyFoldStateChanged(foldState);
                }
            } else {
                for (DisplayFeature feature : displayFeatures) {
                    if (feature instanceof FoldingFeature) {
                        hasSeenFoldingFeature = true;
                        FoldingFeature foldingFeature = (FoldingFeature) feature;
                        // States other than FLAT and HALF_OPENED leave foldState and listeners
                        // untouched.
                        FoldingFeature.State state = foldingFeature.getState();
                        if (state == FoldingFeature.State.FLAT) {
                            LogUtils.d(TAG, "监听折叠变化： 展开");
                            foldState = SplitRuleRegister.FOLD_STATE_FLAT;
                            notifyFoldStateChanged(foldState);
                        } else if (state == FoldingFeature.State.HALF_OPENED) {
                            LogUtils.d(TAG, "监听折叠变化： 半开");
                            foldState = SplitRuleRegister.FOLD_STATE_HALF_OPENED;
                            notifyFoldStateChanged(foldState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a fold state constant to its name; any other value, including unknown, gives unknown.
     */
    public static String getFoldState(int foldState) {
        switch (foldState) {
            case FOLD_STATE_FLAT: {
                return "expanded";
            }
            case FOLD_STATE_HALF_OPENED: {
                return "half_folded";
            }
            case FOLD_STATE_FOLDED: {
                return "folded";
            }
            default: {
                return "unknown";
            }
        }
    }

    /**
     * Heights below 480 give sm, below 900 md, else lg; for example, 480 gives md and 900 gives
     * lg.
     */
    public static String getWindowHeightBreakPoint(int height) {
        if (height < HEIGHT_DP_MEDIUM) {
            return "sm";
        } else if (height < HEIGHT_DP_EXPAND) {
            return "md";
        }
        return "lg";
    }

    /**
     * Each band includes its lower bound: 319 gives xs, 600 gives md, 840 gives lg and 1200 gives
     * xl.
     */
    public static String getWindowWidthBreakPoint(int width) {
        if (width < WIDTH_DP_SMALL) {
            return "xs";
        } else if (width < WIDTH_DP_MEDIUM) {
            return "sm";
        } else if (width < WIDTH_DP_EXPAND) {
            return "md";
        } else if (width < WIDTH_DP_LARGE) {
            return "lg";
        }
        return "xl";
    }
}
