package com.wellebex.gmubase.split;

import android.os.Bundle;

import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 进行窗口分裂时需要使用的 GmuActivity
 */
public class SplitFragmentWrapperActivity extends FragmentWrapperActivity {

    /**
     * 打开 SplitFragmentWrapperActivity 时需要传入该参数或指定标记页面是由 SplitFragmentWrapperActivity 打开的
     */
    public static final String INTENT_FROM_SPLIT_FRAGMENT_WRAPPER_ACTIVITY = "from_split_fragment_wrapper_activity";
    /**
     * 打开 SplitFragmentWrapperActivity 时需要传入该参数或指定标记页面是由 PlaceHolderActivity 打开的一级页面
     */
    public static final String INTENT_FROM_PLACEHOLDER_ACTIVITY = "from_placeholder_activity";

    /**
     * This counts live instances across the process. It goes up in onCreate and down after
     * onDestroy, and canGoBack reads it outside an embedded split.
     */
    public static final AtomicInteger SPLIT_ACTIVITY_COUNT = new AtomicInteger(0);

    private boolean fromPlaceHolderActivity = false;

    private boolean fromSplitFragmentWrapperActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 判断打开页面来源的标记需要优先设置
        this.fromSplitFragmentWrapperActivity = getIntent().getBooleanExtra(INTENT_FROM_SPLIT_FRAGMENT_WRAPPER_ACTIVITY, false);
        // The source flags and the counter are set before super.onCreate, so code run during
        // base-class creation already sees them.
        this.fromPlaceHolderActivity = getIntent().getBooleanExtra(INTENT_FROM_PLACEHOLDER_ACTIVITY, false);
        SPLIT_ACTIVITY_COUNT.incrementAndGet();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SPLIT_ACTIVITY_COUNT.decrementAndGet();
    }

    /**
     * In tab split mode, an embedded container may go back only if it was opened from another
     * split container or from the placeholder. Outside an embedded split, the count includes this
     * instance once its onCreate has run, so going back needs another container open.
     */
    public boolean canGoBack() {
        boolean embedded = SplitRuleRegister.isActivityEmbedded(this);
        if (GmuSplitParamsReader.isTabMode()) {
            if (embedded) {
                // 第一个分裂层的容器需要判断是一级页面还是原生二级页面
                return fromSplitFragmentWrapperActivity || fromPlaceHolderActivity;
            } else {
                // 未嵌入分屏时根据已打开的分屏容器数量判断
                return SPLIT_ACTIVITY_COUNT.get() > 1;
            }
        } else {
            // 非 TabSplit 模式时始终允许返回
            return true;
        }
    }

}
