/*
 * Shares content to WeChat chats through the OpenSDK. share() first checks the SDK handle, that
 * the app is installed and, for images, that a bitmap exists, and it normalises title and
 * description. shareToWeiXin then builds a file, text, mini program, image or (by default) web
 * page message from mType. Remote files are downloaded first; the download handler finishes the
 * message using mMediaMessage, mActivity and finalFileName, which are set just before the download
 * starts. Requests go to the chat scene, and the result comes back through the static
 * callBackFromWXEntry, which reports to the static callback and clears it, as every failure path
 * here does too.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.share.ShareFileProvider;
import com.wellebex.share.utils.BitmapUtils;
import com.wellebex.share.utils.DownFileUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.AbstractShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.socialwechatgmu.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinShareWidget extends AbstractShareWidget implements IShareWidget {
    /**
     * Key read from the init params to get the SDK app id.
     */
    private static final String APP_ID_KEY = "wechat_appKey";
    /**
     * Size limit passed to getZoomImage for web page and image thumbnails; the mini program limit
     * below is larger.
     */
    private static final int WX_BYTE_ARR_MAX_SIZE = 31;
    private static final int WX_MINIAPP_IMAGE_MAX_SIZE = 127;
    private static final String TAG = WeiXinShareWidget.class.getSimpleName();
    /**
     * Static so the static callBackFromWXEntry can reach it; there is one pending callback for all
     * instances, and it is cleared after each report so it fires at most once.
     */
    private static IShareCallBack iShareCallBack;
    private String finalFileName;
    private WXMediaMessage mMediaMessage;
    /**
     * msg.obj is the local path of the downloaded file; the message, activity and title come from
     * the fields sendToWeiXin(url, ...) stored before starting the download.
     */
    Handler fileDownloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String filePath = (String) msg.obj;
            // When both checks pass, the file is handed over as a FileProvider content URI;
            // otherwise it is handed over as a plain file path.
            if (checkVersionValid() && checkAndroidNotBelowN()) {
                File file = new File(filePath);
                Context context = HybridCore.getInstance().getCurrentActivity();
                String fileUri = getFileUri(context, file);
                WXFileObject fileObj = new WXFileObject(fileUri);
                mMediaMessage.mediaObject = fileObj;
                mMediaMessage.title = finalFileName;
                sendToWeiXin(mActivity, mMediaMessage);
            } else {
                WXFileObject fileObj = new WXFileObject(filePath);
                mMediaMessage.mediaObject = fileObj;
                mMediaMessage.title = finalFileName;
                sendToWeiXin(mActivity, mMediaMessage);
            }
        }
    };
    private Activity mActivity;

    /**
     * 根据分享项的类型创建一个分享项对象
     *
     * @param widgetName 用于标记分享项的类型
     */
    public WeiXinShareWidget(String widgetName) {
        mWidgetName = widgetName;
        mWidgetIcon = R.drawable.qii_weixin_iocn;
    }

    /**
     * 根据分享项的类型创建一个分享项对象
     *
     * @param widgetName 用于标记分享项的类型
     * @param icon       用于标记分享项的按钮图标
     */
    public WeiXinShareWidget(String widgetName, int icon) {
        mWidgetName = widgetName;
        mWidgetIcon = icon;
    }

    /**
     * 微信版本是否符合要求
     */
    public boolean checkVersionValid() {
        // Compares the installed app's supported API level against a fixed minimum; together with
        // the Android N check, it decides whether file shares use content URIs.
        return getWXShareApi(HybridCore.getInstance().getCurrentActivity()).getWXAppSupportAPI() >= 0x27000D00;
    }

    /**
     * 系统版本是否符合要求
     */
    public boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * 根据文件创建URI
     */
    public String getFileUri(Context context, File file) {
        Uri uri;
        // Returns null when the file is null or absent. The authority is the package name plus
        // ".provider", and read access is granted to the receiving package so it can open the URI.
        if (file != null && file.exists()) {
            uri = FileProvider.getUriForFile(context, HybridCore.getInstance().getCurrentActivity().getApplicationContext().getPackageName() + ".provider", file);
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        } else {
            return null;
        }
    }

    @Override
    public void init(Context context, JSONObject params) {
        try {
            // If the key is missing, the exception is printed and mAppKey keeps its previous
            // value.
            mAppKey = params.getString(APP_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void share() {
        // The checks run in order: handle, installation, then bitmap. Each failure shows a toast,
        // reports shareFailed once and clears the callback.
        IWXAPI weixinApi = getWXShareApi((Activity) mContext);
        if (weixinApi == null) {
            MessageUtils.showToast(mContext, "分享异常");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        if (!isWXInstalled((Activity) mContext)) {
            MessageUtils.showToast(mContext, "请确认您手机上已安装微信");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        // Only image shares require a bitmap here; other types go on whether or not one is set.
        if ((mBitmap == null || mBitmap.isRecycled()) && mType.equals("image")) {
            MessageUtils.showToast(mContext, "获取分享截图失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        String title = "";
        if (!TextUtils.isEmpty(mTitle)) {
            title = mTitle;
        }
        String content = "";
        if (!TextUtils.isEmpty(mDesc)) {
            content = mDesc;
        }
        // For non-text types, each run of whitespace becomes one space and each space then becomes
        // a newline, so "a  b\tc" turns into "a\nb\nc"; text shares keep the content as given.
        if(!"text".equals(mType)) {
            Pattern p = Pattern.compile("\\s+");
            Matcher m = p.matcher(content);
            content = m.replaceAll(" ").replace(" ", "\n");
        }
        shareToWeiXin((Activity) mContext, title, content, mUrl, mBitmap, mType);
    }

    @Override
    public void setShareCallBack(IShareCallBack shareCallBack) {
        iShareCallBack = shareCallBack;
    }

    private void shareToWeiXin(Activity activity, String title, String content, String url, Bitmap bitMap, String type) {
        try {
            WXMediaMessage msg;
            // Branches on the field mType; the type parameter is not read.
            if (!"image".equals(this.mType)) {
                if ("file".equals(this.mType)) {
                    if (!TextUtils.isEmpty(url)) {
                        msg = new WXMediaMessage();
                        // A url starting with "http" is downloaded before sharing; anything else
                        // is treated as a local file path.
                        if (url.startsWith("http")) {
                            sendToWeiXin(url, msg, activity);
                        } else {
                            if (checkVersionValid() && checkAndroidNotBelowN()) {
                                File file = new File(url);
                                Context context = HybridCore.getInstance().getCurrentActivity();
                                String fileUri = getFileUri(context, file);
                                WXFileObject fileObj = new WXFileObject(fileUri);
                                msg.mediaObject = fileObj;
                                // The title is the last path segment, URL-decoded; if decoding
                                // throws, the raw segment stays. For example,
                                // "/sdcard/My%20Doc.pdf" gives "My Doc.pdf".
                                msg.title = url.substring(url.lastIndexOf("/") + 1);
                                try {
                                    msg.title = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                sendToWeiXin(activity, msg);
                            } else {
                                WXFileObject fileObj = new WXFileObject(url);
                                msg.mediaObject = fileObj;
                                msg.title = url.substring(url.lastIndexOf("/") + 1);
                                try {
                                    msg.title = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                sendToWeiXin(activity, msg);
                            }
                        }
                    }
                } else if ("text".equals(this.mType)) {
                    WXTextObject textobj = new WXTextObject();
                    // Cuts the text to its first 1023 characters, so the shared text is at most
                    // 1023 characters long.
                    if (content.length() >= 1023) {
                        content = content.substring(0, 1023);
                    }
                    textobj.text = content;
                    msg = new WXMediaMessage();
                    msg.mediaObject = textobj;
                    msg.description = content;
                    sendToWeiXin(activity, msg);
                } else if ("wxminiprogram".equals(this.mType)) {
                    WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                    miniProgramObj.webpageUrl = url;
                    // The match is case-insensitive, and any value other than test or preview,
                    // including null, falls back to release.
                    if ("test".equalsIgnoreCase(mpType)) {
                        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                    } else if ("preview".equalsIgnoreCase(mpType)) {
                        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                    } else {
                        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                    }
                    miniProgramObj.userName = mpId;
                    miniProgramObj.path = mpPath;
                    miniProgramObj.withShareTicket = mpShareTicket;
                    msg = new WXMediaMessage(miniProgramObj);
                    // Title is capped at 511 characters and description at 1023, the same caps the
                    // web page branch uses.
                    msg.title = title.length() >= 511 ? title.substring(0, 511) : title;
                    msg.description = content.length() >= 1023 ? content.substring(0, 1023)
                            : content;
                    // The thumbnail uses the larger mini program size limit, not the web page one.
                    Bitmap bmp = BitmapUtils.getZoomImage(bitMap, WX_MINIAPP_IMAGE_MAX_SIZE);
                    msg.thumbData = BitmapUtils.bitmapToByteArray(bmp, false);
                    sendToWeiXin(activity, msg);
                } else {
                    // Any mType not matched above ends here as a web page share.
                    WXWebpageObject wp = new WXWebpageObject();
                    wp.webpageUrl = url;
                    msg = new WXMediaMessage(wp);
                    msg.title = title.length() >= 511 ? title.substring(0, 511) : title;
                    msg.description = content.length() >= 1023 ? content.substring(0, 1023) : content;
                    Bitmap bmp = BitmapUtils.getZoomImage(bitMap, WX_BYTE_ARR_MAX_SIZE);
                    msg.thumbData = BitmapUtils.bitmapToByteArray(bmp, false);
                    sendToWeiXin(activity, msg);
                }
            } else {
                // The bitmap is encoded to measure its size. Below 400 KB it is embedded directly:
                // 300,000 bytes gives 292.97, so it is embedded, while 500,000 bytes gives 488.28,
                // so it is written to the external cache and passed by path or URI.
                int size = BitmapUtils.bitmapToByteArray(bitMap, false).length;
                WXImageObject imageObj = new WXImageObject();
                if ((double) size / 1024 < 400) {
                    imageObj = new WXImageObject(bitMap);
                } else {
                    File file = new File(activity.getExternalCacheDir(), "social_wechat_image.png");
                    // The same cache file name is reused, so any earlier image is deleted before
                    // the new one is saved.
                    if (file.exists()) file.delete();
                    boolean res = BitmapUtils.saveBitmapToFile(bitMap, file.getAbsolutePath());
                    if (res) {
                        String imagePath = getImageSharePath(file);
                        imageObj.setImagePath(imagePath);
                    }
                }
                // If the SDK's checkArgs rejects the image object, failure is reported and nothing
                // is sent.
                if (!imageObj.checkArgs()) {
                    if (iShareCallBack != null) {
                        iShareCallBack.shareFailed();
                        iShareCallBack = null;
                    }
                    return;
                }
                msg = new WXMediaMessage();
                msg.mediaObject = imageObj;
                Bitmap bmp = BitmapUtils.getZoomImage(bitMap, WX_BYTE_ARR_MAX_SIZE);
                msg.thumbData = BitmapUtils.bitmapToByteArray(bmp, false);
                sendToWeiXin(activity, msg);
            }
        } catch (Exception e) {
            MessageUtils.showToast(activity, "分享异常!");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            e.printStackTrace();
        }
    }

    private String getImageSharePath(File file) {
        // Below Android N the raw path is returned. From N on, a ShareFileProvider URI with
        // authority package plus ".share.provider" is used (a different authority from getFileUri)
        // and read access is granted to the receiving package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return file.getAbsolutePath();
        }
        Uri uri = ShareFileProvider.getUriForFile(HybridCore.getInstance().getCurrentActivity(), HybridCore.getInstance().getCurrentActivity().getPackageName() + ".share.provider", file);
        HybridCore.getInstance().getCurrentActivity().grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    private boolean isWXInstalled(Activity activity) {
        IWXAPI weixinApi = getWXShareApi(activity);
        return weixinApi.isWXAppInstalled();
    }

    private void sendToWeiXin(String url, WXMediaMessage msg, Activity activity) {
        // The file name comes from the url and is URL-decoded before it is joined to the app's
        // external files directory.
        String fileName = DownFileUtil.getReallyFileName(url);
        try {
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Context context = HybridCore.getInstance().getCurrentActivity();
        File baseDir = context.getExternalFilesDir(null);
        String targetPath = baseDir + "/" + fileName;
        // Because decoding runs before this check, a name like "%2E%2E%2Fx" becomes "../x",
        // resolves outside baseDir, and is rejected with a failure report.
        if (!isInsideDirectory(new File(String.valueOf(baseDir)), new File(targetPath))) {
            MessageUtils.showToast(activity, "分享异常");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        // These fields carry the message to fileDownloadHandler, which completes and sends it once
        // the download posts the file path.
        mMediaMessage = msg;
        mActivity = activity;
        finalFileName = fileName;
        DownFileUtil.downloadFileFromServer(url, targetPath, fileDownloadHandler);
    }

    private boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "files2" from matching "files"; the
            // directory itself also fails, and any IOException counts as outside.
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void sendToWeiXin(Activity activity, WXMediaMessage msg) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id, and every request targets
        // the chat session scene.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        IWXAPI api = getWXShareApi(activity);
        api.sendReq(req);
    }

    private IWXAPI getWXShareApi(Activity activity) {
        // A new API handle is created on each call, keyed by the mAppKey set in init.
        return WXAPIFactory.createWXAPI(activity, mAppKey);
    }

    /**
     * ERR_OK reports success and any other code reports failure; either way the callback is
     * cleared so a later response reports nothing.
     */
    public static void callBackFromWXEntry(int errCode) {
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            if (iShareCallBack != null) {
                iShareCallBack.shareSuccess();
                iShareCallBack = null;
            }
        } else {
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }
    }
}
