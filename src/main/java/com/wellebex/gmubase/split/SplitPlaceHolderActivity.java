/*
 * When the placeholder is created, it starts the split container with the tab action read from
 * config and a flag that marks the launch as coming from the placeholder.
 */
package com.wellebex.gmubase.split;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * TabSplit 模式下分屏时在主页面旁打开的占位页，创建后打开该 Tab 的一级页面
 */
public class SplitPlaceHolderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, SplitFragmentWrapperActivity.class);
        intent.setAction(GmuSplitParamsReader.tabAction());
        intent.putExtra(SplitFragmentWrapperActivity.INTENT_FROM_PLACEHOLDER_ACTIVITY, true);
        startActivity(intent);
    }
}
