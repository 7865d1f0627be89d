package com.wellebex.frameworkgmu;

import android.app.Activity;

/**
 * 元能力主页面，启动入口，也是分屏规则中的主 Activity
 */
public class GMUActivity extends Activity {
}
