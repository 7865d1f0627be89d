/*
 * Shrinks bitmaps until their PNG encoding fits a size limit, encodes bitmaps to PNG bytes, and
 * writes them to files. getZoomImage measures each candidate by encoding it with
 * bitmapToByteArray.
 */
package com.wellebex.share.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * 将图片等比缩小，直到压缩后的字节数不超过 maxKb KB
     *
     * @return 无需缩小时返回原图，bitmap 为 null 时返回 null
     */
    public static Bitmap getZoomImage(Bitmap bitmap, int maxKb) {
        if (bitmap == null) {
            return null;
        }
        long maxBytes = maxKb * 1024L;
        Bitmap result = bitmap;
        int size = bitmapToByteArray(result, false).length;
        // The loop stops once the limit is met or the image is down to a single pixel, so a limit
        // too small to reach returns a 1x1 bitmap.
        while (size > maxBytes && (result.getWidth() > 1 || result.getHeight() > 1)) {
            // 字节数大致与像素数成正比，按面积比例缩小边长，再多缩一成以免反复逼近
            double scale = Math.sqrt((double) maxBytes / size) * 0.9;
            // Example: a 1000x800 image that encodes to 400 KB with maxKb 100 gives scale
            // sqrt(0.25)*0.9 = 0.45, so the next candidate is 450x360. Each side is kept at least
            // 1.
            int width = Math.max(1, (int) (result.getWidth() * scale));
            int height = Math.max(1, (int) (result.getHeight() * scale));
            // Each pass scales from the original bitmap, using sizes taken from the previous
            // result.
            result = Bitmap.createScaledBitmap(bitmap, width, height, true);
            size = bitmapToByteArray(result, false).length;
        }
        return result;
    }

    /**
     * 图片压缩后的字节，bitmap 为 null 时返回 null
     *
     * @param needRecycle 转换后是否回收 bitmap
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 将图片以 PNG 写入 path
     *
     * @return 写入成功时返回 true
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        try (FileOutputStream output = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            Log.e(TAG, "save bitmap failed: " + path, e);
            return false;
        }
    }
}
