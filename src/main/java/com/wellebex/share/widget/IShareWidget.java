/*
 * A single share target, which a caller sets up with init, gives a result callback, and triggers
 * with share.
 */
package com.wellebex.share.widget;

import android.content.Context;

import org.json.JSONObject;

/**
 * 分享项（分享插件）
 */
public interface IShareWidget {

    /**
     * @param params 插件参数，如第三方平台的 appKey
     */
    void init(Context context, JSONObject params);

    void share();

    void setShareCallBack(IShareCallBack shareCallBack);
}
