package com.wellebex.gmubase.widget;

import android.app.Activity;

/**
 * 元能力页面容器，分屏规则中始终全屏显示
 */
public class FragmentWrapperActivity extends Activity {
}
