/*
 * Hosts a web portal inside an X5 WebView and connects it to native features: third-party login,
 * sharing, location, status-bar colour, photo upload and an update check. Links from the page pass
 * through shouldOverrideUrlLoading, which either starts a login, keeps the link in the WebView or
 * hands it to another app. A finished login is returned to the page by loading a binding URL built
 * from the platform's user id. For a photo upload, onShowFileChooser stores the page's callback
 * and shows a popup; the camera or album choice, a permission request and then onActivityResult
 * complete that callback. The fields uploadMessage, mFileUri, mIntent and isInit carry this flow
 * between the steps, and initSelectPicPopWindow must have built pop before the page asks for a
 * chooser.
 */
package com.obberex.shiqiannwt.ui

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.obberex.shiqiannwt.R
import com.obberex.shiqiannwt.UpdateInfoBean
import com.obberex.shiqiannwt.getFileUri
import com.obberex.shiqiannwt.toast
import com.obberex.shiqiannwt.utils.AppLog
import com.obberex.shiqiannwt.utils.JsCallShareHelper
import com.obberex.shiqiannwt.utils.StatusBarUtil
import com.google.gson.Gson
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.io.File

import okhttp3.Call

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Base address of the portal. shouldOverrideUrlLoading compares link hosts with its host
         * to decide what stays in the app, and umengLogin prefixes it to the binding path.
         */
        const val WebViewUrl = "http://webapp.portal.example"
        /**
         * 客户端版本更新接口URL
         */
        const val CheckUpdateUrl = "http://203.0.113.10:63000/member/version/isUpdate"
        const val TAG = "WebView"
        /**
         * Request codes for startActivityForResult. RC_TAKE_PHOTO and REQUEST_SELECT_FILE answer
         * the array callback on Lollipop and later; FILE_CHOOSER_RESULT_CODE answers the
         * single-Uri callback on older releases.
         */
        const val RC_TAKE_PHOTO = 1
        const val FILE_CHOOSER_RESULT_CODE = 2
        const val REQUEST_SELECT_FILE = 100
    }

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 means the first press
     * is always more than 2000 ms after it, so the first press only shows the toast.
     */
    private var currentBackPressedTime: Long = 0
    private val BACK_PRESSED_INTERVAL = 2000
    private lateinit var mWebView: WebView
    /**
     * Pending callback from onShowFileChooser. It is answered with a result or with null and then
     * cleared, so the page's file input is not left waiting.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Pending single-Uri callback from the openFileChooser overloads, answered in the
     * FILE_CHOOSER_RESULT_CODE branch of onActivityResult.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    private lateinit var pop: PopupWindow
    /**
     * Target of the camera capture, assigned in takePhoto before the camera starts. The
     * RC_TAKE_PHOTO branch reads it back, because only the result code comes back from the camera.
     */
    private lateinit var mFileUri: Uri
    /**
     * Set to false once the user picks camera or album, so the popup's dismiss listener does not
     * cancel uploadMessage. Reset to true when a result is delivered or cancelled.
     */
    private var isInit = true
    /**
     * Chooser intent built from the page's FileChooserParams in onShowFileChooser and launched
     * later by selectPhoto.
     */
    private lateinit var mIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        window.setFormat(PixelFormat.TRANSLUCENT)
        initView()
        initSelectPicPopWindow()
        // The update request runs asynchronously, so its dialog can appear over the already
        // loading page.
        checkUpdate()
    }



    private fun initView() {
        // Starts with a white status bar and non-white text; the page can change this later
        // through setStatusColor.
        StatusBarUtil.setStatusBarColorAndStatusBarMode(this, Color.parseColor("#FFFFFF"), false)
        // The WebView is created in code and put in the frame so onShowCustomView can take it out
        // and put it back.
        mWebView = WebView(this, null)
        findViewById<FrameLayout>(R.id.frameLayoutWebView).addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        mWebView.setHorizontalScrollBarEnabled(false)
        mWebView.setVerticalScrollBarEnabled(false)
        mWebView.overScrollMode = View.OVER_SCROLL_NEVER

        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        //WebView中的网页可以使用Javascript打开新的窗口
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //设置默认的文本编码名称
        webSettings.defaultTextEncodingName = "utf-8"
        //支持缓存模式，这里选择不开启
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.loadWithOverviewMode = true
        //启用或禁用应用程序缓存api(默认禁用)
        webSettings.setAppCacheEnabled(true)
        //启用或禁用+数据库存储api(默认禁用)
        webSettings.databaseEnabled = true
        //设置是否支持多窗口
        webSettings.setSupportMultipleWindows(true)
        //设置一个宽视口调整设置
        webSettings.useWideViewPort = true
        //对JSAPI允许访问文件系统,默认允许访问
        webSettings.allowFileAccess = true
        //支持缩放(默认true)
        webSettings.setSupportZoom(false)
        //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.builtInZoomControls = false
        //启用或禁用DOM存储api(默认禁用)
        webSettings.domStorageEnabled = true

        //设置应用程序缓存内容的最大容量
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE)
        webSettings.loadsImagesAutomatically = true

        //设置WebView渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND)
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        mWebView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
            }

            // Hides the spinner on a load error; otherwise it could stay visible, since
            // onPageStarted showed it.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            // Checks the login markers before the host, so any URL containing "type=wx" starts
            // WeChat login and is not loaded. Because every branch returns true, the WebView never
            // navigates by itself; same-host links are reloaded here explicitly.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                AppLog.e(TAG, "---shouldOverrideUrlLoading-----url =$url")
                if (url.contains("type=qq")) {
                    thirdLogin("QQ")
                } else if (url.contains("type=wx")) {
                    thirdLogin("Wechat")
                } else if (url.contains("type=wb")) {
                    thirdLogin("SinaWeibo")
                } else if (Uri.parse(url).host == Uri.parse(WebViewUrl).host) {
                    mWebView.loadUrl(url)
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (ex: ActivityNotFoundException) {
                        ex.printStackTrace()
                    }
                }
                //返回true：门户内的链接在本WebView打开，其他站点交给系统浏览器
                return true
            }

            // On any certificate error the load is cancelled rather than proceeded, so such pages
            // are not shown.
            override fun onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler?, sslError: SslError?) {
                if (sslErrorHandler != null) {
                    sslErrorHandler.cancel()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
        mWebView.webChromeClient = object : WebChromeClient() {
            // Hold the fullscreen (video) view and its engine callback between onShowCustomView
            // and onHideCustomView.
            var xCustomView: View? = null
            var xCustomCallback: IX5WebChromeClient.CustomViewCallback? = null

            // Swaps the WebView out of the frame and puts the engine's fullscreen view in its
            // place. The callback is kept so onHideCustomView can tell the engine the view was
            // closed. Any exception is swallowed, which can leave the frame half swapped.
            override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                AppLog.e("==onShowCustomView===")
                try {
                    mWebView.visibility = View.GONE
                    view?.visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.frameLayoutWebView).removeView(mWebView)
                    xCustomView = view
                    xCustomView?.visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.frameLayoutWebView).addView(view)
                    xCustomCallback = callback
                } catch (e: Exception) {
                }
            }

            // Reverses onShowCustomView. It notifies the engine first, then puts the WebView back
            // into the frame, and clears both fields so the next show starts from nothing.
            override fun onHideCustomView() {
                super.onHideCustomView()
                AppLog.e("==onHideCustomView===")
                try {
                    if (xCustomCallback != null)
                        xCustomCallback?.onCustomViewHidden()

                    xCustomView?.setVisibility(View.GONE)
                    mWebView.setVisibility(View.VISIBLE)
                    findViewById<FrameLayout>(R.id.frameLayoutWebView).removeView(xCustomView)
                    findViewById<FrameLayout>(R.id.frameLayoutWebView).addView(mWebView)
                    xCustomView = null
                    xCustomCallback = null
                } catch (e: Exception) {
                }
            }

            // This and the other two openFileChooser variants serve the older single-Uri callback.
            // Each ignores acceptType, opens an image-only picker and stores the callback in
            // mUploadMessage.
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE)
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE)
            }

            //For Android  >= 5.0
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // A previous request still waiting is completed with null before the new callback
                // replaces it.
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback

                //intent就是启动系统的文件选择器
                mIntent = fileChooserParams.createIntent()
                try {
                    // Dims the activity window to 70 percent while the popup is open; the popup's
                    // dismiss listener sets it back to 1.
                    val lp = window.attributes
                    lp.alpha = 0.7f
                    window.attributes = lp
                    pop.showAtLocation(webView, Gravity.BOTTOM, 0, 0)
                } catch (e: ActivityNotFoundException) {
                    uploadMessage = null
                    Toast.makeText(baseContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                    return false
                }

                // Returning true means the activity now owns uploadMessage and must answer it
                // later.
                return true
            }

            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                AppLog.w("==onProgressChanged ==newProgress:$newProgress")
            }
        }
        initX5VideoParams(2)

        // Exposes the share helper to the page as androidUmengShare; its listener reports the
        // outcome with toasts.
        val jsCallShareHelper = JsCallShareHelper(this)
        jsCallShareHelper.setShareCallBack(object : UMShareListener {
            override fun onResult(share_media: SHARE_MEDIA?) {
                AppLog.e(TAG, "====JS调用Android的分享方法===onResult==")
                this@MainActivity.toast("分享成功")
            }

            override fun onCancel(share_media: SHARE_MEDIA?) {
                AppLog.e(TAG, "====JS调用Android的分享方法===onCancel==")
            }

            override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
                AppLog.e(TAG, "====JS调用Android的分享方法===onError==" + throwable?.message)
                this@MainActivity.toast("分享失败")
            }

            override fun onStart(share_media: SHARE_MEDIA?) {
                // 点击分享后的事件回调
                mWebView.loadUrl("javascript:shareback()")
            }

        })
        mWebView.addJavascriptInterface(jsCallShareHelper, "androidUmengShare")
        mWebView.addJavascriptInterface(object {
            @JavascriptInterface
            fun didLocationAction() {
                runOnUiThread { requestPermission(101, Permission.ACCESS_FINE_LOCATION) }
            }
        }, "androidGetLocation")

        //内部类
        val jsCallNativeObj = object {
            @JavascriptInterface
            fun jump2ExternalViewer(url: String) {
                // Opens the given URL in whatever app handles ACTION_VIEW for it; any failure,
                // such as no handler, is only logged.
                AppLog.e("==jump2ExternalViewer===:" + url)
                //调用外置浏览器打开
                try {
                    val intent = Intent()
                    intent.data = Uri.parse(url)
                    intent.action = Intent.ACTION_VIEW
                    startActivity(intent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            @JavascriptInterface
            fun setStatusColor(bgColor: String, isWhiteText: Boolean) {
                AppLog.e("===setStatusColor===bgColor:" + bgColor + "==isWhiteText：" + isWhiteText)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            StatusBarUtil.setStatusBarColorAndStatusBarMode(this@MainActivity, Color.parseColor(bgColor), isWhiteText)
                        } catch (ex: IllegalArgumentException) {
                            ex.printStackTrace()
                        }
                    }
                })

            }

            @JavascriptInterface
            fun isAPP(): String {
                return "1"
            }
        }

        mWebView.addJavascriptInterface(jsCallNativeObj, "androidJavascriptInterface")
        loadUrl()
    }

    /**
     * Starts loading the portal; any exception from loadUrl is only printed.
     */
    private fun loadUrl() {
        mWebView.canGoBack()
        mWebView.canGoForward()
        try {
            mWebView.loadUrl(WebViewUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the camera/album/cancel popup once and reuses it for every chooser request.
     */
    private fun initSelectPicPopWindow() {
        pop = PopupWindow(this)
        val view = layoutInflater.inflate(R.layout.pop_select_pics_layout, null)
        pop.width = WindowManager.LayoutParams.MATCH_PARENT
        pop.height = WindowManager.LayoutParams.WRAP_CONTENT
        pop.setBackgroundDrawable(BitmapDrawable())
        pop.isFocusable = true
        pop.isOutsideTouchable = false
        pop.contentView = view
        pop.animationStyle = R.style.PopupWindow
        // Restores full window brightness. If a request is still pending and isInit is true (the
        // user cancelled or closed the popup), answers it with null.
        pop.setOnDismissListener(PopupWindow.OnDismissListener {
            val lp = window.attributes
            lp.alpha = 1f
            window.attributes = lp
            if (uploadMessage != null && isInit) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
                isInit = true
            }
        })

        val itemTvCamera = view.findViewById<TextView>(R.id.item_popupwindows_camera)
        val itemTvPhoto = view.findViewById<TextView>(R.id.item_popupwindows_Photo)
        val itemTvCancel = view.findViewById<TextView>(R.id.item_popupwindows_cancel)

        // takePhoto sets isInit to false before pop.dismiss runs. If the two calls were swapped,
        // the dismiss listener would cancel uploadMessage before the camera returns. The album
        // item relies on the same order.
        itemTvCamera.setOnClickListener {
            takePhoto()
            pop.dismiss()
        }

        itemTvPhoto.setOnClickListener {
            selectPhoto()
            pop.dismiss()
        }
        itemTvCancel.setOnClickListener {
            pop.dismiss()
        }
    }

    /**
     * With the X5 extension present, asks for standard fullscreen video without the small floating
     * window. Without it, nothing is configured and the system playback is used.
     */
    private fun initX5VideoParams(state: Int) {
        if (mWebView.x5WebViewExtension != null) {
            AppLog.e("==initX5VideoParams=x5视频播放配置===")
            val data = Bundle()
            data.putBoolean("standardFullScreen", true)
            data.putBoolean("supportLiteWnd", false)
            data.putInt("DefaultVideoScreen", 1)
            mWebView.x5WebViewExtension.invokeMiscMethod("setVideoParams", data)
        } else {
            AppLog.e("=initX5VideoParams==原生视频播放===")
        }
    }

    /**
     * 第三方登录
     */
    private fun thirdLogin(loginType: String) {
        // Enables authorization on fetching user info before choosing the platform.
        val umShareAPI = UMShareAPI.get(this@MainActivity)
        val umShareConfig = UMShareConfig()
        umShareConfig.isNeedAuthOnGetUserInfo(true)
        UMShareAPI.get(this@MainActivity).setShareConfig(umShareConfig)
        // Weibo and QQ are checked with isSupport and WeChat with isInstall; an unsupported
        // platform only gets a toast. Any other loginType does nothing.
        if (loginType == "SinaWeibo") {
            if (umShareAPI.isSupport(this@MainActivity, SHARE_MEDIA.SINA)) {
                umengLogin(loginType, umShareAPI, SHARE_MEDIA.SINA)
            } else {
                this@MainActivity.toast("当前设备不支持新浪微博登录")
            }
        } else if (loginType == "Wechat") {
            if (umShareAPI.isInstall(this@MainActivity, SHARE_MEDIA.WEIXIN)) {
                umengLogin(loginType, umShareAPI, SHARE_MEDIA.WEIXIN)
            } else {
                this@MainActivity.toast("当前设备不支持微信登录")
            }
        } else if (loginType == "QQ") {
            if (umShareAPI.isSupport(this@MainActivity, SHARE_MEDIA.QQ)) {
                umengLogin(loginType, umShareAPI, SHARE_MEDIA.QQ)
            } else {
                this@MainActivity.toast("当前设备不支持QQ登录")
            }
        }
    }

    private fun umengLogin(loginType: String, umShareAPI: UMShareAPI, share_media: SHARE_MEDIA) {
        // Fetches the user's platform profile; the listener turns the result into a page load or
        // an error dialog or toast.
        umShareAPI.getPlatformInfo(this@MainActivity, share_media, object : UMAuthListener {
            override fun onCancel(platform: SHARE_MEDIA, actionType: Int) {
                // A cancelled login shows the tip dialog from showCancelDialog.
                showCancelDialog()
                AppLog.e(TAG, "--------onCancel()------platform=" + platform.getName())
            }

            override fun onComplete(platform: SHARE_MEDIA, actionType: Int, data: Map<String, String>) {
                AppLog.e(TAG, "--------onComplete()------platform=" + platform.getName())
                // The id key depends on the platform. For example, QQ with openid "abc" loads
                // WebViewUrl + "/thirdBinding/qq/abc". An empty map loads nothing.
                if (!data.isEmpty()) {
                    var uid: String? = ""
                    var type = ""
                    when (loginType) {
                        "QQ" -> {
                            uid = data["openid"]
                            type = "qq"
                        }
                        "Wechat" -> {
                            uid = data["openid"]
                            type = "wx"
                        }
                        "SinaWeibo" -> {
                            uid = data["id"]
                            type = "wb"
                        }
                    }
                    AppLog.e(TAG, "---type:$type ----uid:$uid")
                    mWebView.loadUrl("$WebViewUrl/thirdBinding/$type/$uid")
                }
            }

            override fun onError(platform: SHARE_MEDIA, actionType: Int, error: Throwable) {
                this@MainActivity.toast("失败")
                AppLog.e(TAG, "--------onError()------platform=" + platform.getName() + "--error=" + error.message)
                // After an error, removes the stored authorization for that platform; the nested
                // listener only logs.
                umShareAPI.deleteOauth(this@MainActivity, platform, object : UMAuthListener {
                    override fun onCancel(share_media: SHARE_MEDIA, i: Int) {
                        AppLog.e(TAG, "----deleteOauth----onCancel()------platform=" + share_media.getName())
                    }

                    override fun onComplete(share_media: SHARE_MEDIA, i: Int, map: MutableMap<String, String>) {
                        AppLog.e(TAG, "----deleteOauth----onComplete()------platform=" + share_media.getName())
                    }

                    override fun onError(share_media: SHARE_MEDIA, i: Int, throwable: Throwable) {
                        AppLog.e(TAG, "----deleteOauth----onError()------platform=" + share_media.getName())
                    }

                    override fun onStart(share_media: SHARE_MEDIA) {
                        AppLog.e(TAG, "----deleteOauth----onStart()------platform=" + share_media.getName())
                    }
                })
            }

            override fun onStart(platform: SHARE_MEDIA) {

                AppLog.e(TAG, "--------onStart()------platform=" + platform.getName())
            }
        })
    }

    /**
     * 使用okhttp进行版本更新接口
     */
    private fun checkUpdate() {
        // Posts the version and phoneCode fields to the URL stored under "update_url" in the
        // default preferences, falling back to CheckUpdateUrl. Network errors are ignored.
        OkHttpUtils
                .post()
                .url(PreferenceManager.getDefaultSharedPreferences(this).getString("update_url", CheckUpdateUrl)!!)
                .addParams("version", "1.0.0")
                .addParams("phoneCode", "1")
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call, e: Exception, id: Int) {

                    }

                    override fun onResponse(response: String, id: Int) {
                        // Parses the whole response with Gson; a dialog is shown only when flag is
                        // true and data is present.
                        val updateInfo = Gson().fromJson(response, UpdateInfoBean::class.java)
                        // 如果有版本更新
                        if (updateInfo.flag && updateInfo.data != null) {
                            showUpdateDialog(updateInfo.data)
                        }
                    }
                })
    }

    /**
     * 显示版本更新弹框
     */
    private fun showUpdateDialog(data: UpdateInfoBean.UpdateDataBean) {
        // The dialog is shown before its content is set, so that its window exists and can be
        // resized first.
        val mAlertDialog = AlertDialog.Builder(this, R.style.Dialog).create()
        val view = View.inflate(this@MainActivity, R.layout.dialog_update, null)
        mAlertDialog.show()

        val window = mAlertDialog.window
        var lp: WindowManager.LayoutParams? = null
        if (window != null) {
            lp = window.attributes
        }
        if (lp != null) {
            val scale = this.resources.displayMetrics.scaledDensity
            // The width is in pixels scaled by scaledDensity, so the font scale affects it. At
            // 3.0, 330 * 3.0 + 0.5 = 990.5, which truncates to 990.
            lp.width = (330 * scale + 0.5f).toInt()//定义宽度
        }

        mAlertDialog.window?.attributes = lp
        mAlertDialog.setContentView(view)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = data.title
        tvContent.text = data.content

        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_update)

        tvCancel.setOnClickListener { mAlertDialog.dismiss() }
        // Confirm closes the dialog and opens data.url in an external app.
        tvConfirm.setOnClickListener {
            mAlertDialog.dismiss()
            val intent = Intent()
            intent.data = Uri.parse(data.url)
            intent.action = Intent.ACTION_VIEW
            startActivity(intent)
        }
    }

    /**
     * 弹框提示用户是否取消登录操作
     */
    private fun showCancelDialog() {

        val cancelDialog = AlertDialog.Builder(this@MainActivity, R.style.Dialog).create()
        val rootView = View.inflate(this@MainActivity, R.layout.dialog_cancel_tips, null)
        cancelDialog.show()

        val window = cancelDialog.window
        var lp: WindowManager.LayoutParams? = null
        if (window != null) {
            lp = window.attributes
        }
        if (lp != null) {
            val scale = this.resources.displayMetrics.scaledDensity
            // Same sizing as the update dialog with 290 as the base: at scaledDensity 2.0, 290 *
            // 2.0 + 0.5 = 580.5 becomes 580 px.
            lp.width = (290 * scale + 0.5f).toInt()//定义宽度
        }

        cancelDialog.window!!.attributes = lp
        cancelDialog.setContentView(rootView)

        val mTextView = rootView.findViewById<TextView>(R.id.tv_cancel)
        mTextView.setOnClickListener { cancelDialog.dismiss() }

    }

    /**
     * 拍照上传
     */
    private fun takePhoto() {
        // Cleared before the permission check so the pop.dismiss that follows keeps uploadMessage
        // alive even while permission is being requested. A later grant calls takePhoto again.
        isInit = false
        val permissions = arrayOf(Permission.CAMERA, Permission.WRITE_EXTERNAL_STORAGE)
        if (AndPermission.hasPermissions(this@MainActivity, *permissions)) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Photos go to a folder under the external storage root, created when missing, with
            // the current time in milliseconds as the file name.
            val root = File(Environment.getExternalStorageDirectory().toString() + File.separator + "NwydtPhoto" + File.separator)
            if (!root.exists()) {
                root.mkdirs()
            }
            mFileUri = getFileUri(File(root, System.currentTimeMillis().toString() + ".jpeg"))
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri)
            AppLog.e("===takePhoto==拍照")
            startActivityForResult(captureIntent, RC_TAKE_PHOTO)
        } else {
            requestPermission(102, Permission.CAMERA, Permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * 选择相册上传
     */
    private fun selectPhoto() {
        isInit = false
        val permissions = arrayOf(Permission.WRITE_EXTERNAL_STORAGE)
        if (AndPermission.hasPermissions(this@MainActivity, *permissions)) {
            AppLog.e("===selectPhoto==选择照片")
            // Launches the chooser intent saved by onShowFileChooser. onActivityResult decodes its
            // result with FileChooserParams.parseResult.
            startActivityForResult(mIntent, REQUEST_SELECT_FILE)
        } else {
            requestPermission(103, Permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * 请求权限
     * @param type 请求类型：101定位，102拍照，103相册
     * @param requestPermissions 需要申请的权限
     */
    private fun requestPermission(type: Int, vararg requestPermissions: String) {
        AndPermission.with(this)
                .runtime()
                .permission(*requestPermissions)
                .onGranted(Action<List<String>> { permissions ->
                    Log.w("=onGranted=", "type==$type==permissions=$permissions")
                    if (type == 101 && permissions.contains(Permission.ACCESS_FINE_LOCATION)) {
                        // getLastKnownLocation returns a cached fix only, so it can be null
                        // without a recent GPS fix; the ?: 0 fallbacks then produce '0','0'.
                        val location = (getSystemService(LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        mWebView.loadUrl("javascript:androidSetLocation('${location?.latitude ?: 0}','${location?.longitude ?: 0}')")
                    }
                    if (type == 102 && permissions.contains(Permission.CAMERA)
                            && permissions.contains(Permission.WRITE_EXTERNAL_STORAGE)
                            ) {
                        takePhoto()
                    }
                    if (type == 103
                            && permissions.contains(Permission.WRITE_EXTERNAL_STORAGE)) {
                        selectPhoto()
                    }
                })
                .onDenied(Action<List<String>> { permissions ->
                    AppLog.e("==onDenied==权限拒绝=" + permissions)
                    if (type == 102 || type == 103) {
                        cancelUploadMessage()
                    }
                    val permissionNames = Permission.transformText(this@MainActivity, permissions)
                    val message = getString(R.string.message_permission_always_failed, TextUtils.join("\n", permissionNames))
                    AlertDialog.Builder(this@MainActivity)
                            .setCancelable(false)
                            .setTitle("提示")
                            .setMessage(message)
                            .setPositiveButton("设置", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // 如果用户同意去设置：
                                    AndPermission.with(this@MainActivity)
                                            .runtime()
                                            .setting()
                                            .start(type)
                                    dialog.dismiss()
                                }
                            })
                            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // 如果用户不同意去设置：
                                    runOnUiThread { mWebView.loadUrl("javascript:androidSetLocation('0','0')") }
                                    dialog.dismiss()
                                }
                            }).show()

                    AndPermission.hasAlwaysDeniedPermission(this@MainActivity, permissions)
                })
                .start()
    }

    /**
     * Login results go to UMShareAPI first. On Lollipop and later, only REQUEST_SELECT_FILE and
     * RC_TAKE_PHOTO touch the callback and other codes are ignored. On older releases, any code
     * but FILE_CHOOSER_RESULT_CODE shows the failure toast.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return
                uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
                uploadMessage = null
                isInit = true
            } else if (requestCode == RC_TAKE_PHOTO) {
                if (uploadMessage == null) return
                // Only RESULT_OK passes the stored photo URI; a cancelled camera sends null, which
                // clears the page's input.
                val result = if (resultCode == Activity.RESULT_OK) arrayOf(mFileUri) else null
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
                isInit = true
            }
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadMessage == null) return
            // A RESULT_CANCELED or a missing intent yields null.
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            mUploadMessage?.onReceiveValue(result)
            mUploadMessage = null
            isInit = true
        } else {
            Toast.makeText(baseContext, "Failed to Upload Image", Toast.LENGTH_LONG).show()
        }
        // isInit ends up true on every path, so the next popup dismissal can cancel a new request
        // again.
        isInit = true
    }

    /**
     * Answers a pending array callback with null. It is called when the camera or storage
     * permission is denied.
     */
    fun cancelUploadMessage() {
        if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(null)
            uploadMessage = null
            isInit = true
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        AppLog.e("==onConfigurationChanged===")
    }

    /**
     * Steps back in the WebView history while there is history and the current URL does not
     * contain "tabbar". Otherwise it needs two presses within 2000 ms to exit. For example, a
     * press at t=10000 shows the toast, a press at 11500 finishes, and a press at 12500 instead
     * shows the toast again and resets the timer.
     */
    override fun onBackPressed() {
        //首先执行WebView的回退，tabbar页面除外
        val list = mWebView.copyBackForwardList()
        if (list.currentIndex > 0) {
            val url = mWebView.url
            if (!url.contains("tabbar")) {
                mWebView.goBack()
                return
            }
        }
        //这里判断2秒点击两次退出应用程序
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis()
            toast("再按一次返回键退出程序")
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView before removing it from the frame, then releases the share SDK
        // bound to this activity.
        mWebView.destroy()
        findViewById<FrameLayout>(R.id.frameLayoutWebView).removeAllViews()
        UMShareAPI.get(this).release()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the share SDK store its own state with the activity's.
        UMShareAPI.get(this@MainActivity).onSaveInstanceState(outState)
    }
}
