/*
 * Reads the split-screen settings under config in the main configuration, which is loaded once and
 * cached in a static field, and turns them into checked values for split setup and pages. Each
 * public method goes through readMainGmuConfig, which never returns null, then falls back to a
 * fixed default when a key is absent or out of range.
 */
package com.wellebex.gmubase.split;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 元能力作为主容器配置初始化分屏参数
 * 从元能力 main 配置项读取分屏相关参数
 */
public class GmuSplitParamsReader {

    /**
     * Breakpoint names accepted from splitBreakpoints, each a width class and a height class
     * joined by an underscore; isAvailableBp drops anything else.
     */
    private static final String[] AVAILABLE_BP = {"md_md", "md_lg", "lg_sm", "xl_sm"};

    private static JSONObject mainGmuJson = null;

    /**
     * 读取元能力 main 配置，读取失败时使用空配置
     */
    private static JSONObject readMainGmuConfig() {

        // When loading returns null, an empty object is cached instead, so a missing main config
        // is not looked up again on later calls.
        if (mainGmuJson == null) {
            mainGmuJson = GmuManager.getInstance().loadGmuConfig("main");
        }
        if (mainGmuJson == null) {
            mainGmuJson = new JSONObject();
        }
        return mainGmuJson;
    }

    /**
     * 根据元能力 main.json 中的 splitEnabled 字段判断是否需要支持窗口分裂显示元能力页面
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean splitEnable() {

        JSONObject gmuConfig = readMainGmuConfig();
        return JSONUtil.getJsonDataWithDefault(gmuConfig, "config.splitEnabled", false);
    }

    /**
     * 根据 Intent 和元能力 main.json 中的 windowMode 字段判断是否需要分裂显示
     *
     * @param intent 页面参数，可为 null
     */
    public static boolean isSplitMode(JSONObject intent) {

        // A missing windowMode yields the empty string here, and any value other than split or
        // standard defers to config.windowMode; for example, intent standard with config split
        // gives false.
        String mode = intent == null ? "" : intent.optString("windowMode");
        // intent 中的窗口模式优先级高于 main.json 中的窗口模式
        if (!"split".equals(mode) && !"standard".equals(mode)) {
            JSONObject gmuConfig = readMainGmuConfig();
            mode = JSONUtil.getJsonDataWithDefault(gmuConfig, "config.windowMode", "");
        }
        return "split".equals(mode);
    }

    /**
     * 读取元能力 main.json 中的 splitWidth 字段值，获取分屏宽度占比
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static double splitRatio() {

        JSONObject gmuConfig = readMainGmuConfig();
        double ratio = JSONUtil.getJsonDataWithDefault(gmuConfig, "config.splitWidth", 0.5d);
        // Both bounds are inclusive, so 0.1 and 0.9 pass while 0.95 or a negative ratio becomes
        // 0.5.
        if (ratio < 0.1 || ratio > 0.9) {
            // 非法值返回默认值
            ratio = 0.5d;
        }
        return ratio;
    }

    /**
     * 读取元能力 main.json 中的 splitBreakpoints 字段值，获取分屏断点配置
     * 断点格式为 宽度断点_高度断点
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String[] splitBreakPoints() {

        JSONObject gmuConfig = readMainGmuConfig();
        JSONArray breakPoints = JSONUtil.getJsonDataWithDefault(gmuConfig, "config.splitBreakpoints", new JSONArray());
        List<String> filtered = new ArrayList<>();
        for (int i = 0; i < breakPoints.length(); i++) {
            String breakPoint = breakPoints.optString(i);
            if (isAvailableBp(breakPoint)) {
                filtered.add(breakPoint);
            }
        }
        // Unknown entries are skipped and duplicates kept; for example, md_md and sm_sm yield only
        // md_md, while a list with no valid entry gives the default below.
        if (filtered.isEmpty()) {
            // 默认值
            return new String[]{"md_md", "lg_sm", "xl_sm"};
        } else {
            return filtered.toArray(new String[0]);
        }
    }

    private static boolean isAvailableBp(String breakPoint) {
        for (String str : AVAILABLE_BP) {
            if (str.equals(breakPoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取元能力 main.json 中的 tabSplitAction 字段值
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String tabAction() {
        JSONObject gmuConfig = readMainGmuConfig();
        return JSONUtil.getJsonDataWithDefault(gmuConfig, "config.tabSplitAction", "");
    }

    /**
     * 返回是否是 tabSplit 模式
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean isTabMode() {
        // Tab mode is on whenever tabSplitAction is a non-empty string.
        return !TextUtils.isEmpty(tabAction());
    }


    /**
     * 根据分屏容器的布局宽度值，选择元能力显示需要的 ViewPort 宽度（px）
     *
     * @param layoutWidth px
     * @return 容器的 viewPort 宽度值
     */
    public static int getGmuViewPortWidth(int layoutWidth) {

        // The width is compared against the 600 threshold: 599 gives a viewport of 750 and 600
        // gives 1500.
        if (layoutWidth < SplitRuleRegister.WIDTH_DP_MEDIUM) {
            return 750;
        } else {
            return 1500;
        }
    }

}
