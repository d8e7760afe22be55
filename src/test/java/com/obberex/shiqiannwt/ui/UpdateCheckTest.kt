/*
 * Robolectric tests of the start-up update check against a local MockWebServer. The app posts its
 * version form; a reply with flag true must show a dialog filled from title and content whose
 * buttons open the url or close it, while flag false must show nothing.
 */
package com.obberex.shiqiannwt.ui

import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import com.obberex.shiqiannwt.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * A new server per test; shutting it down after each test frees its port.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /** Starts the app against [reply] and waits, at most 5 s, for the answer to reach the main thread. */
    private fun startWith(reply: String): android.app.Activity {
        // The reply is queued before launch because the request is sent while the activity is set
        // up.
        server.enqueue(MockResponse().setBody(reply))
        val activity = launch(server.url("/member/version/isUpdate").toString()).get()
        // takeRequest waits at most 5 s, and !! fails the test if no request came.
        assertEquals("version=1.0.0&phoneCode=1", server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        // For a no-update reply no dialog appears, so this waits the full 5 s and then returns
        // anyway.
        until { ShadowDialog.getLatestDialog() != null }
        return activity
    }

    @Test
    fun updateReplyShowsDialogWhoseButtonsOpenUrlOrClose() {
        val activity = startWith("""{"flag":true,"data":{"title":"新版本","content":"修复问题","url":"http://example.com/app.apk"}}""")
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("新版本", dialog.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("修复问题", dialog.findViewById<TextView>(R.id.tv_content).text)
        // The update button must open the url in an outside viewer and dismiss the dialog.
        dialog.findViewById<TextView>(R.id.tv_update).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://example.com/app.apk", started.dataString)
        assertFalse(dialog.isShowing)

        // Shown again so the cancel button can be checked on the same dialog.
        dialog.show()
        dialog.findViewById<TextView>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noUpdateReplyShowsNothing() {
        startWith("""{"flag":false}""")
        assertNull(ShadowDialog.getLatestDialog())
    }
}
