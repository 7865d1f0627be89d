/*
 * Thin wrapper that writes a debug-level message through android.util.Log.
 */
package com.wellebex.gmubase.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
