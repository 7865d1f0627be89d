package com.wellebex.share;

import androidx.core.content.FileProvider;

/**
 * 分享图片用的 FileProvider：以独立的类名在 Manifest 中声明，与应用自身的 FileProvider 各用一个 authority
 */
public class ShareFileProvider extends FileProvider {
}
