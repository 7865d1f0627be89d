/*
 * Loads one named JSON config from the app's assets through the Application held by HybridCore.
 * HybridCore.init must have run first, since the asset manager comes from that stored Application.
 */
package com.wellebex.gmubase.manager;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 元能力（GMU）管理：读取 assets/gmu 下的元能力配置
 */
public class GmuManager {

    private static final String TAG = "GmuManager";

    private static final GmuManager INSTANCE = new GmuManager();

    public static GmuManager getInstance() {
        return INSTANCE;
    }

    /**
     * 读取 assets/gmu/&lt;name&gt;.json，读取或解析失败时返回 null
     */
    public JSONObject loadGmuConfig(String name) {
        // Try-with-resources closes the asset stream both on success and on each caught failure.
        try (InputStream in = HybridCore.getInstance().getApplication().getAssets().open("gmu/" + name + ".json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole file is buffered and decoded as UTF-8 before parsing, so a missing file
            // and malformed JSON both end in the catch and yield null.
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "load gmu config failed: " + name, e);
            return null;
        }
    }
}
