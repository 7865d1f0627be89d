/*
 * Derives a file name from a URL, and downloads a URL to a local path on a new background thread,
 * reporting success through a Handler.
 */
package com.wellebex.share.utils;

import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownFileUtil {

    private static final String TAG = "DownFileUtil";

    /**
     * URL 所指的文件名：去掉查询串后的最后一段路径
     */
    public static String getReallyFileName(String url) {
        // Example: "dir/pic.png?v=2" is cut at the question mark to "dir/pic.png", then what
        // follows the last slash is kept, giving "pic.png". With no slash, the whole path is
        // returned.
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * 在后台线程把 url 下载到 targetPath，完成后向 handler 发送 obj 为 targetPath 的消息
     */
    public static void downloadFileFromServer(final String url, final String targetPath, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(targetPath)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            output.write(buffer, 0, len);
                        }
                    }
                    // Sent only after the output stream has closed. The message carries what 0 and
                    // obj targetPath, and it is handled on the handler's own looper.
                    handler.sendMessage(handler.obtainMessage(0, targetPath));
                } catch (IOException e) {
                    // On failure no message is sent, and a partly written file may remain at
                    // targetPath.
                    Log.e(TAG, "download failed: " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
