/*
 * Receives WeChat SDK callback intents and hands them to the SDK, which dispatches them to this
 * handler, then closes at once. Share responses are passed on to WeiXinShareWidget as their error
 * code.
 */
package com.wellebex.gmubase.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

/**
 * 微信回调入口：微信以 包名.wxapi.WXEntryActivity 启动本页面返回分享结果
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null app id is passed, and the page finishes right after handleIntent, so it never
        // stays on screen.
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq, type = " + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        WeiXinShareWidget.callBackFromWXEntry(resp.errCode);
    }
}
