/*
 * Robolectric tests of the page's photo picker, the permission flow behind it and location
 * reporting. choose calls the WebView's onShowFileChooser with a callback that records each answer
 * in answers, then clicks an item of the popup the activity shows, and results return through
 * receiveResult. Permission requests go through AndPermission's BridgeActivity, which bridge
 * builds from the started intent, while grant grants permissions ahead so that no request is made.
 * ShadowFileChooserParams supplies parseResult so that album results can be read.
 */
package com.obberex.shiqiannwt.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.webkit.WebChromeClient
import android.widget.TextView
import com.obberex.shiqiannwt.R
import com.yanzhenjie.permission.bridge.BridgeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** Stands in for the WebView engine, which Robolectric lacks, in reading a file chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, intent: Intent?): Array<Uri>? =
            intent?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class PhotoLocationTest {
    private val activity = launch().get()
    private val web = activity.systemWebView()
    /**
     * One entry per callback call: the chosen Uris, or null when the page is told that nothing was
     * chosen.
     */
    private val answers = mutableListOf<List<Uri>?>()
    /**
     * Returned by createIntent; the album item is expected to start exactly this intent.
     */
    private val pageChooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

    /** Opens the page's file chooser and clicks [item] of the popup. */
    private fun choose(item: Int) {
        // The array is turned into a list so that the recorded answers compare by value.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { answers.add(it?.toList()) }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = pageChooser
        })
        // While the popup shows, the activity dims its window to alpha 0.7.
        assertEquals(0.7f, activity.window.attributes.alpha)
        // Robolectric tracks popup windows on the application, hence the application's shadow.
        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.isShowing)
        // item is a view id inside the popup, e.g. R.id.item_popupwindows_camera.
        popup.contentView.findViewById<TextView>(item).performClick()
    }

    /** AndPermission's BridgeActivity, built from the intent that asks for it, as Android would start it. */
    private fun bridge(): BridgeActivity {
        var request: Intent? = null
        until { shadowOf(activity.application).nextStartedActivity?.also { request = it } != null }
        return Robolectric.buildActivity(BridgeActivity::class.java, request).setup().get()
    }

    /**
     * With the permissions already granted, AndPermission goes straight on without starting its
     * BridgeActivity.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    @Test
    fun cameraAlbumAndLegacyChooserReachThePage() {
        // Taking a photo needs both the camera and the storage permission.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        choose(R.id.item_popupwindows_camera)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The capture target is a content Uri inside a NwydtPhoto folder; the camera returns no
        // data, so this same Uri is what the page must get on RESULT_OK.
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", photo.scheme)
        assertTrue(photo.path!!.contains("/NwydtPhoto/"))
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.last())
        choose(R.id.item_popupwindows_camera)
        // A cancelled capture still answers the page, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())

        // The album reuses the page's own chooser intent, and its result is read through
        // parseResult.
        choose(R.id.item_popupwindows_Photo)
        val album = shadowOf(activity).nextStartedActivityForResult
        assertEquals(pageChooser, album.intent)
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), answers.last())

        // Cancel in the popup answers null without starting anything; that makes four answers, one
        // for each choose.
        choose(R.id.item_popupwindows_cancel)
        assertEquals(4, answers.size)
        assertNull(answers.last())

        // The older openFileChooser path wraps a GET_CONTENT intent in a chooser, started under
        // FILE_CHOOSER_RESULT_CODE.
        shadowOf(web).webChromeClient.openFileChooser({}, "image/*", "")
        val legacy = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, legacy.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(MainActivity.FILE_CHOOSER_RESULT_CODE, legacy.requestCode)
    }

    @Test
    fun refusedPermissionAnswersNullAndOffersSettings() {
        // Nothing is granted, so choosing the camera makes AndPermission ask through its
        // BridgeActivity.
        choose(R.id.item_popupwindows_camera)
        val permissionBridge = bridge()
        val asked = shadowOf(permissionBridge).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, given for every requested permission.
        permissionBridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        until { ShadowDialog.getLatestDialog() != null }
        // A refusal answers the page exactly once, with null.
        assertNull(answers.single())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("提示", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
        // The message lists the refused permission groups by name, joined by newlines, here Camera
        // and Storage.
        assertEquals(activity.getString(R.string.message_permission_always_failed, "Camera\nStorage"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The positive button opens this app's details screen in system settings, again through a
        // BridgeActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = shadowOf(bridge()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.obberex.shiqiannwt", settings.dataString)

        // Dismissing with the negative button is expected to end with the page given location 0,0.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { shadowOf(web).lastLoadedUrl.startsWith("javascript:androidSetLocation") }
        assertEquals("javascript:androidSetLocation('0','0')", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun locationGoesToThePage() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Both values are exact in binary, so their decimal strings carry no rounding, e.g. 27.5
        // gives '27.5'.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 27.5; longitude = 108.25 }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        val page = shadowOf(web).getJavascriptInterface("androidGetLocation")
        // The answer arrives later through the location service, hence the wait with until.
        page.javaClass.getMethod("didLocationAction").invoke(page)
        until { shadowOf(web).lastLoadedUrl.startsWith("javascript:androidSetLocation") }
        assertEquals("javascript:androidSetLocation('27.5','108.25')", shadowOf(web).lastLoadedUrl)
    }
}
