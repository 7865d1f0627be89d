/*
 * Checks the request the WeChat widget builds for each content type: text, web page, image, local
 * and downloaded file, and mini program. It also covers the failure paths and the callback after
 * WeChat answers. Each test makes a widget with widget(), whose callback appends to results, and
 * sends it with share(), which idles the main looper and returns the next request WeChat got.
 * setUp gives each test a new activity, an installed WeChat and an empty FileProvider root cache.
 * photo() and repeat() build inputs of a chosen size.
 */
package com.wellebex.share.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the WeChat plug-in as the share module that loads it does: it creates the widget, inits
 * it with the app key, sets the share content and a callback, and calls share().
 */
@RunWith(RobolectricTestRunner.class)
public class WeiXinShareWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty and holds only that
     * test's callbacks, in order.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots per authority for the process; each test here has new dirs
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is opened by reflection and read with a null
        // receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(GMUActivity.class).setup().get();
        // Each test starts with WeChat installed; the failure test removes it to reach the
        // not-installed path.
        WeChatApp.install(app, 0x27000D00);
    }

    private WeiXinShareWidget widget(String type, String title, String desc, String url, Bitmap bitmap) throws Exception {
        WeiXinShareWidget widget = new WeiXinShareWidget("微信");
        widget.init(activity, new JSONObject().put("wechat_appKey", "wx0123456789abcdef"));
        widget.mContext = activity;
        widget.mType = type;
        widget.mTitle = title;
        widget.mDesc = desc;
        widget.mUrl = url;
        widget.mBitmap = bitmap;
        widget.setShareCallBack(new IShareCallBack() {
            @Override
            public void shareSuccess() {
                results.add("success");
            }

            @Override
            public void shareFailed() {
                results.add("failed");
            }
        });
        return widget;
    }

    /**
     * Returns null when nothing reached WeChat, which the failure tests assert. The session scene
     * is checked only when there is a request.
     */
    private SendMessageToWX.Req share(WeiXinShareWidget widget) {
        widget.share();
        // Work posted to the main looper finishes here, but a download on another thread may not
        // have, which is why the remote file test polls.
        shadowOf(Looper.getMainLooper()).idle();
        SendMessageToWX.Req req = WeChatApp.nextRequest(app);
        if (req != null) {
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        }
        return req;
    }

    /**
     * Random pixels, so that the compressed size grows with the pixel count.
     */
    private static Bitmap photo(int side) {
        int[] pixels = new int[side * side];
        // The seed is the side length, so equal sides give the same pixels. Alpha is forced opaque
        // and the RGB is random, so the encoded image stays large: side 400 gives 160000 pixels.
        Random random = new Random(side);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
    }

    private static String repeat(String text, int length) {
        // One copy more than needed, then cut. For repeat("a  b ", 7): 7/5+1 = 2 copies, "a  b a
        // b ", cut to "a  b a ".
        return text.repeat(length / text.length() + 1).substring(0, length);
    }

    @Test
    public void textIsCutAt1023AndKeepsWhiteSpace() throws Exception {
        // 2000 characters of text come back cut to the first 1023, keeping the double spaces, and
        // the description repeats the same text.
        SendMessageToWX.Req req = share(widget("text", "", repeat("a  b ", 2000), null, null));
        String text = ((WXTextObject) req.message.mediaObject).text;
        assertEquals(repeat("a  b ", 1023), text);
        assertEquals(text, req.message.description);
    }

    @Test
    public void webPageIsCutAndGetsASmallThumbnail() throws Exception {
        // The 600-character title comes back as 511 characters. The 2000-character description is
        // 400 copies of "x \t y"; with each whitespace run turned into one newline that is 1200
        // characters, cut to 1023.
        SendMessageToWX.Req req = share(widget("web", repeat("t", 600), repeat("x \t y", 2000),
                "https://www.example.com/page", photo(200)));
        assertEquals("https://www.example.com/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(repeat("t", 511), req.message.title);
        assertEquals(repeat("x\ny", 1023), req.message.description);
        assertTrue(req.message.thumbData.length <= 31 * 1024);
    }

    @Test
    public void smallImageIsEmbeddedAndLargeOneSharedThroughTheProvider() throws Exception {
        // The 100-pixel photo is sent as bytes with no path, while the 400-pixel one goes as a
        // file in the external cache behind a content URI.
        WXImageObject small = (WXImageObject) share(widget("image", "", "", null, photo(100))).message.mediaObject;
        assertTrue(small.imageData.length > 0);
        assertNull(small.imagePath);

        SendMessageToWX.Req req = share(widget("image", "", "", null, photo(400)));
        WXImageObject large = (WXImageObject) req.message.mediaObject;
        assertNull(large.imageData);
        assertEquals("content://com.wellebex.gmubase.share.provider/share_images/social_wechat_image.png", large.imagePath);
        assertTrue(new File(app.getExternalCacheDir(), "social_wechat_image.png").length() >= 400 * 1024);
        assertTrue(req.message.thumbData.length <= 31 * 1024);
    }

    @Test
    public void localFileIsSharedWithItsDecodedName() throws Exception {
        // The name holds a literal %20. The title shows it decoded, while the content URI escapes
        // the % itself as %25, giving %2520.
        File file = new File(app.getExternalFilesDir(null), "report%20q4.txt");
        Files.write(file.toPath(), "figures".getBytes(StandardCharsets.UTF_8));
        SendMessageToWX.Req req = share(widget("file", "", "", file.getAbsolutePath(), null));
        assertEquals("report q4.txt", req.message.title);
        assertEquals("content://com.wellebex.gmubase.provider/downloads/report%2520q4.txt",
                ((WXFileObject) req.message.mediaObject).filePath);
    }

    @Test
    public void remoteFileIsDownloadedThenShared() throws Exception {
        byte[] body = "remote figures".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dl/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Here the %20 is URL escaping. The file is saved and titled as "report q4.txt", the
            // query is dropped from the name, and the URI carries the space as %20.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dl/report%20q4.txt?token=1";
            SendMessageToWX.Req req = share(widget("file", "", "", url, null));
            // The download may not be done at the first share() call, so this polls up to 100
            // times at 50 ms, about 5 seconds, idling the looper each time so the finished share
            // can run.
            for (int i = 0; req == null && i < 100; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                req = WeChatApp.nextRequest(app);
            }
            assertEquals("report q4.txt", req.message.title);
            assertEquals("content://com.wellebex.gmubase.provider/downloads/report%20q4.txt",
                    ((WXFileObject) req.message.mediaObject).filePath);
            assertArrayEquals(body, Files.readAllBytes(new File(app.getExternalFilesDir(null), "report q4.txt").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void miniProgramCarriesTypeIdPathTicketAndThumbnail() throws Exception {
        String[] types = {"test", "preview", "release"};
        int[] expected = {WXMiniProgramObject.MINIPROGRAM_TYPE_TEST, WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW,
                WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE};
        for (int i = 0; i < types.length; i++) {
            WeiXinShareWidget widget = widget("wxminiprogram", "mini", "open  me", "https://www.example.com/", photo(300));
            widget.mpType = types[i];
            widget.mpId = "gh_0123456789ab";
            widget.mpPath = "pages/index";
            widget.mpShareTicket = true;
            SendMessageToWX.Req req = share(widget);
            WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
            assertEquals(expected[i], mini.miniprogramType);
            // The id gets "@app" appended, the path gets ".html", and the double space becomes a
            // newline. The thumbnail limit here is 127 KB, against 31 KB for web pages and images.
            assertEquals("gh_0123456789ab@app", mini.userName);
            assertEquals("pages/index.html", mini.path);
            assertTrue(mini.withShareTicket);
            assertEquals("open\nme", req.message.description);
            assertTrue(req.message.thumbData.length <= 127 * 1024);
        }
    }

    @Test
    public void failuresToastAndReportShareFailed() throws Exception {
        // An image share with no bitmap sends nothing and shows a toast.
        assertNull(share(widget("image", "", "", null, null)));
        assertEquals("获取分享截图失败", ShadowToast.getTextOfLatestToast());

        // The last path segment decodes to "../x"; the share ends with the exception toast and no
        // request.
        assertNull(share(widget("file", "", "", "http://localhost/dl/..%2Fx", null)));
        assertEquals("分享异常", ShadowToast.getTextOfLatestToast());

        // This runs last because every share after it sees WeChat as not installed.
        shadowOf(app.getPackageManager()).removePackage(WeChatApp.PACKAGE);
        assertNull(share(widget("text", "", "hello", null, null)));
        assertEquals("请确认您手机上已安装微信", ShadowToast.getTextOfLatestToast());
        // Each of the three failures adds exactly one "failed", in order.
        assertEquals(List.of("failed", "failed", "failed"), results);
    }

    @Test
    public void wechatAnswerGivesOneCallback() throws Exception {
        SendMessageToWX.Req req = share(widget("text", "", "hello", null, null));
        WeChatApp.answer(app, req, BaseResp.ErrCode.ERR_OK);
        // The second answer to the same request adds no callback, so one request yields one
        // result.
        WeChatApp.answer(app, req, BaseResp.ErrCode.ERR_OK);
        assertEquals(List.of("success"), results);

        req = share(widget("text", "", "hello", null, null));
        // A user cancel is reported as failed.
        WeChatApp.answer(app, req, BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(List.of("success", "failed"), results);
    }
}
