/*
 * Lets page JavaScript share to QQ, WeChat or Weibo. A two-letter platform code is mapped to a
 * Umeng platform, and the share is handed to UMShareAPI with whatever listener setShareCallBack
 * stored last, which is null if it was never called.
 */
package com.obberex.shiqiannwt.utils

import android.app.Activity
import android.webkit.JavascriptInterface
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 供页面调用的分享对象（androidUmengShare）
 */
class JsCallShareHelper(private val activity: Activity) {
    private var shareListener: UMShareListener? = null

    fun setShareCallBack(listener: UMShareListener) {
        shareListener = listener
    }

    /**
     * @param type 分享平台：qq、wx、wb
     */
    @JavascriptInterface
    fun share(type: String, title: String, content: String, url: String) {
        val platform = when (type) {
            "qq" -> SHARE_MEDIA.QQ
            "wx" -> SHARE_MEDIA.WEIXIN
            "wb" -> SHARE_MEDIA.SINA
            else -> return
        }
        // JavaScript interface methods run on a WebView background thread, so the share is posted
        // to the UI thread.
        activity.runOnUiThread { UMShareAPI.get(activity).share(activity, platform, title, content, url, shareListener) }
    }
}
