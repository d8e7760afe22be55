/*
 * Robolectric tests of third-party login and page sharing as the main activity drives them through
 * UMShareAPI. A login starts when the WebView client is asked to load a portal login link. The
 * platform app's reply is fed back with receiveResult, which the activity hands on to
 * UMShareAPI.onActivityResult and so to the listener. Whether a platform counts as present depends
 * only on installing its package on the shadow package manager.
 */
package com.obberex.shiqiannwt.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.TextView
import com.obberex.shiqiannwt.R
import com.obberex.shiqiannwt.utils.JsCallShareHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginShareTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from a freshly launched
     * activity.
     */
    private val activity = launch().get()
    private val web = activity.systemWebView()

    /**
     * Only the package name is set; UMShareAPI.isInstall needs no more than getPackageInfo
     * succeeding.
     */
    private fun install(packageName: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    /** Follows a login link and answers the platform app's request with [resultCode] and [extras]. */
    private fun login(type: String, resultCode: Int, vararg extras: Pair<String, String>) {
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://webapp.portal.example/login?type=$type")
        // The platform package must be installed, or no activity is started, this is null and
        // reading its intent fails.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Each pair becomes a string extra; UMShareAPI copies every extra into the map passed to
        // onComplete.
        val reply = Intent().also { i -> extras.forEach { i.putExtra(it.first, it.second) } }
        shadowOf(activity).receiveResult(request.intent, resultCode, reply)
    }

    @Test
    fun loginWithoutPlatformAppToasts() {
        // WeChat is not installed, so the expected result is the not-supported toast rather than a
        // started activity.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://webapp.portal.example/login?type=wx")
        assertEquals("当前设备不支持微信登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun completedLoginLoadsBindingWithOpenidOrId() {
        install("com.tencent.mobileqq")
        install("com.sina.weibo")
        // QQ answers with openid and Weibo with id; either way the page loads
        // thirdBinding/<type>/<value>, e.g. qq and Q1 give .../thirdBinding/qq/Q1.
        login("qq", Activity.RESULT_OK, "openid" to "Q1")
        assertEquals("http://webapp.portal.example/thirdBinding/qq/Q1", shadowOf(web).lastLoadedUrl)
        login("wb", Activity.RESULT_OK, "id" to "W2")
        assertEquals("http://webapp.portal.example/thirdBinding/wb/W2", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun cancelledLoginShowsTipsAndFailedLoginToasts() {
        install("com.tencent.mm")
        // RESULT_CANCELED reaches onCancel, which is expected to show a tips dialog whose cancel
        // button dismisses it.
        login("wx", Activity.RESULT_CANCELED)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)

        // Any other code, here RESULT_FIRST_USER (1), reaches onError, which is expected to toast
        // the failure text.
        login("wx", Activity.RESULT_FIRST_USER)
        assertEquals("失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareFromPageCallsBackAndToastsItsResult() {
        val share = shadowOf(web).getJavascriptInterface("androidUmengShare") as JsCallShareHelper
        // The test runs on the main thread, so runOnUiThread runs the share at once; with WeChat
        // absent, onError must call the page's shareback and toast the failure.
        share.share("wx", "标题", "内容", "http://webapp.portal.example/a")
        assertEquals("javascript:shareback()", shadowOf(web).lastLoadedUrl)
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())

        install("com.tencent.mm")
        share.share("wx", "标题", "内容", "http://webapp.portal.example/a")
        // Once the package is installed, the share becomes an ACTION_SEND aimed at it and started
        // for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_SEND, request.intent.action)
        assertEquals("com.tencent.mm", request.intent.`package`)
        // RESULT_OK reaches onResult; the reply may be null because the share path never reads it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
    }
}
