/*
 * Holds the state shared by share widgets: display name and icon, platform app key, the launching
 * context, the share type and content, and mini program id, path, version type and flag.
 */
package com.wellebex.share.widget;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 分享项基类：名称、图标与加载插件的分享模块设置的分享内容
 */
public abstract class AbstractShareWidget {

    protected String mWidgetName;
    protected int mWidgetIcon;
    protected String mAppKey;
    /**
     * 发起分享的 Activity
     */
    protected Context mContext;
    /**
     * "text"、"image"、"file"、"wxminiprogram"，其他值按网页分享
     */
    protected String mType;
    protected String mTitle;
    protected String mDesc;
    protected String mUrl;
    protected Bitmap mBitmap;
    /**
     * 小程序版本类型："test"、"preview"，其他为正式版
     */
    protected String mpType;
    protected String mpId;
    protected String mpPath;
    protected boolean mpShareTicket;
}
