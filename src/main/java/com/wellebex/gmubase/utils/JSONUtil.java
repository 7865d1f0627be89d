/*
 * Reads a value from nested JSON by a dotted path, checked against the type of the default.
 */
package com.wellebex.gmubase.utils;

import org.json.JSONObject;

/**
 * JSON 读取工具
 */
public class JSONUtil {

    /**
     * 按以点分隔的路径（如 "config.splitEnabled"）逐层读取嵌套对象中的值
     *
     * @return 路径上的值与默认值类型相同时返回该值，否则返回默认值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getJsonDataWithDefault(JSONObject json, String path, T defaultValue) {
        Object value = json;
        for (String key : path.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return defaultValue;
            }
            value = ((JSONObject) value).opt(key);
        }
        // defaultValue must not be null, because its class decides the match. For example,
        // {"config":{"splitEnabled":"yes"}} with default false finds a String, so false comes
        // back.
        if (defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        return defaultValue;
    }
}
