/*
 * Shared helpers and Robolectric tests of the main activity. launch writes the update URL into
 * default preferences and then builds the manifest's launcher activity. until pumps the main
 * looper for answers posted from other threads, and systemWebView finds the platform WebView by a
 * depth-first walk of the decor view. The tests cover the first portal load and the WebView
 * clients, link routing, the page helper objects, back handling and full-screen custom views.
 */
package com.obberex.shiqiannwt.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.os.Looper
import android.widget.FrameLayout
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.obberex.shiqiannwt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts the launcher activity of the manifest, its update check pointed at [updateUrl]. */
fun launch(updateUrl: String = "http://127.0.0.1:1/"): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    // commit writes synchronously, so the value is stored before setup starts the activity.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("update_url", updateUrl).commit()
    // The launcher is looked up from the manifest rather than named; !! fails the test at once if
    // the manifest has none.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
    // when returned; the cast is unchecked because the class comes from a name.
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}

/** Runs the main looper until [done] holds, for at most 5 s: some answers come from other threads. */
fun until(done: () -> Boolean) {
    // 50 rounds of idling plus a 100 ms sleep bound the wait at about 5 s; if done never holds, it
    // returns quietly and leaves the caller's assertion to fail.
    repeat(50) {
        // Runs every task already posted to the main looper, including those posted by network or
        // location threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(100)
    }
}

/** The system WebView that the X5 WebView runs on here. */
fun Activity.systemWebView(): android.webkit.WebView = find(window.decorView)!!

/**
 * Depth-first in child order, first match wins; null when there is no WebView, which makes
 * systemWebView's !! throw.
 */
private fun find(view: View): android.webkit.WebView? = when (view) {
    is android.webkit.WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchLoadsPortalWithJsObjects() {
        val activity = launch().get()
        val view = activity.systemWebView()
        val web = shadowOf(view)
        assertEquals(MainActivity.WebViewUrl, web.lastLoadedUrl)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        assertTrue(view.settings.javaScriptEnabled)
        // Each of the three objects must be registered under exactly these names, since they are
        // the names the page calls.
        for (name in listOf("androidUmengShare", "androidGetLocation", "androidJavascriptInterface")) {
            assertNotNull(name, web.getJavascriptInterface(name))
        }
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)
        web.webViewClient.onPageStarted(view, MainActivity.WebViewUrl, null)
        assertEquals(View.VISIBLE, progress.visibility)
        web.webViewClient.onPageFinished(view, MainActivity.WebViewUrl)
        assertEquals(View.GONE, progress.visibility)
        // Started again before the error, so the next check shows that an error alone, not only
        // onPageFinished, hides the bar.
        web.webViewClient.onPageStarted(view, MainActivity.WebViewUrl, null)
        // A main-frame host-lookup failure, built by hand so the client can be called directly.
        web.webViewClient.onReceivedError(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(MainActivity.WebViewUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertEquals(View.GONE, progress.visibility)
        var cancelled = false
        // The client must cancel on an SSL error; the SslError itself is passed as null, so the
        // client must not need to read it.
        web.webViewClient.onReceivedSslError(view, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
        println("loaded: " + web.lastLoadedUrl)
    }

    @Test
    fun portalLinkLoadsInSameWebViewForeignLinkInBrowser() {
        val activity = launch().get()
        val web = activity.systemWebView()
        // Portal links return true and load in the same WebView; other hosts also return true but
        // go to an outside viewer, leaving the WebView's URL as it was.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://webapp.portal.example/news"))
        assertEquals("http://webapp.portal.example/news", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://example.com/a"))
        assertEquals("http://webapp.portal.example/news", shadowOf(web).lastLoadedUrl)
        assertEquals("http://example.com/a", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun pageHelpersOpenBrowserSetStatusBarAndAnswerIsApp() {
        val activity = launch().get()
        // The interface object is typed only as Any here, so its methods are reached by
        // reflection.
        val helper = shadowOf(activity.systemWebView()).getJavascriptInterface("androidJavascriptInterface")
        helper.javaClass.getMethod("jump2ExternalViewer", String::class.java).invoke(helper, "http://example.com/a")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://example.com/a", started.dataString)

        // Launch leaves dark icons (light flag set), so the change made by the next call can be
        // seen.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        // Boolean::class.java is the primitive boolean class, which matches a Kotlin Boolean
        // parameter.
        helper.javaClass.getMethod("setStatusColor", String::class.java, Boolean::class.java).invoke(helper, "#FF0000", true)
        assertEquals(Color.RED, activity.window.statusBarColor)
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        // A five-digit color cannot be parsed; the call must swallow that, and the color stays
        // red.
        helper.javaClass.getMethod("setStatusColor", String::class.java, Boolean::class.java).invoke(helper, "#12345", false)
        assertEquals(Color.RED, activity.window.statusBarColor)
        // isAPP answers the string "1", not a boolean.
        assertEquals("1", helper.javaClass.getMethod("isAPP").invoke(helper))
    }

    @Test
    fun backGoesBackInHistoryExceptOnTabbarThenAsksTwiceBeforeExit() {
        val activity = launch().get()
        val web = activity.systemWebView()
        // With history portal then news, one back press calls goBack once.
        shadowOf(web).pushEntryToHistory(MainActivity.WebViewUrl)
        shadowOf(web).pushEntryToHistory("http://webapp.portal.example/news")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        // Once the current entry is under /tabbar/, back no longer goes back: the first press
        // shows the press-again toast, and only a second press finishes.
        shadowOf(web).pushEntryToHistory("http://webapp.portal.example/tabbar/mine")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun customViewSwapsWithWebViewAndDestroyReleasesIt() {
        val controller = launch()
        val activity = controller.get()
        val web = activity.systemWebView()
        val frame = activity.findViewById<FrameLayout>(R.id.frameLayoutWebView)
        val video = View(activity)
        var hidden = false
        // A custom view, as for full-screen video, must replace the frame's only child; the lambda
        // stands for the callback that is told when it ends.
        shadowOf(web).webChromeClient.onShowCustomView(video) { hidden = true }
        assertEquals(listOf(video), (0 until frame.childCount).map { frame.getChildAt(it) })
        // Hiding must call that callback and put the same WebView back as the frame's single
        // child.
        shadowOf(web).webChromeClient.onHideCustomView()
        assertTrue(hidden)
        assertEquals(web, activity.systemWebView())
        assertEquals(1, frame.childCount)
        // Destroy must both destroy the WebView and detach it, leaving the frame empty.
        controller.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(0, frame.childCount)
    }
}
