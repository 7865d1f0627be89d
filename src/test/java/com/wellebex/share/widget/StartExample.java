/*
 * Runs one share end to end and prints what happens instead of asserting anything, so it fails
 * only if something throws. It starts GMUActivity, prints the split rules and split support it
 * sees, and makes WeChat look installed. It then sets up a web page share on a WeiXinShareWidget
 * and offers the widget as the only item of an ActionSheetDialog. Clicking that item sends the
 * share, and the request WeChat received is printed and answered with ERR_OK.
 */
package com.wellebex.share.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;

import androidx.window.embedding.RuleController;
import androidx.window.embedding.SplitController;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.R;
import com.wellebex.share.dialog.ActionSheetDialog;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start example: Robolectric, the Android host here, creates the app from the
 * manifest and launches GMUActivity; the example then does the share module's part for the
 * WeChat plug-in, against the WeChat stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so the split controllers
        // are queried for a running activity.
        GMUActivity activity = Robolectric.buildActivity(GMUActivity.class).setup().get();
        System.out.println("split rules registered at start: " + RuleController.getInstance(activity).getRules());
        System.out.println("split support: " + SplitController.getInstance(activity).getSplitSupportStatus());

        // This must happen before share(); the failure test in WeiXinShareWidgetTest shows that
        // without an installed WeChat no request is sent and shareFailed fires instead.
        WeChatApp.install(app, 0x27000D00);
        final WeiXinShareWidget widget = new WeiXinShareWidget("微信");
        widget.init(activity, new JSONObject().put("wechat_appKey", "wx0123456789abcdef"));
        widget.mContext = activity;
        widget.mType = "webpage";
        widget.mTitle = "GMU split screen";
        // The double space and the tab show in the printed description how the widget treats runs
        // of whitespace.
        widget.mDesc = "Pages  side by side\ton large screens";
        widget.mUrl = "https://www.example.com/gmu";
        // The bitmap is the thumbnail source; its encoded size appears as the printed thumb byte
        // count.
        widget.mBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        widget.mBitmap.eraseColor(Color.BLUE);
        widget.setShareCallBack(new IShareCallBack() {
            @Override
            public void shareSuccess() {
                System.out.println("callback: shareSuccess");
            }

            @Override
            public void shareFailed() {
                System.out.println("callback: shareFailed");
            }
        });

        ActionSheetDialog sheet = new ActionSheetDialog(activity);
        sheet.setTitle("分享到");
        // The ActionItem is an inner class, so it is bound to this sheet; its click handler is the
        // only place that calls share().
        sheet.addActionItem(sheet.new ActionItem(widget.mWidgetName, widget.mWidgetIcon, 0, v -> widget.share()));
        sheet.show();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.share_gridView);
        // Position 0 is the single item added above, so this click runs widget.share() as a tap on
        // it would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Idling the main looper runs work that share() posted, so the request has been started
        // before it is read back.
        shadowOf(Looper.getMainLooper()).idle();

        SendMessageToWX.Req req = WeChatApp.nextRequest(app);
        System.out.println("WeChat received: scene=" + req.scene + " type=" + req.message.getType()
                + " title=" + req.message.title + " description=" + req.message.description.replace("\n", "\\n")
                + " thumb=" + req.message.thumbData.length + " bytes");
        // The response carries the request's transaction and is delivered to the app's
        // WXEntryActivity, where the widget's callback prints its line.
        WeChatApp.answer(app, req, BaseResp.ErrCode.ERR_OK);
    }
}
