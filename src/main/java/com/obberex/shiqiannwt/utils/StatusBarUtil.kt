/*
 * Colors the status bar and switches its icons between light and dark by changing a single system
 * UI flag on the decor view.
 */
package com.obberex.shiqiannwt.utils

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager

object StatusBarUtil {
    /**
     * 设置状态栏颜色；isWhiteText为false时状态栏图标为深色（6.0及以上）
     */
    fun setStatusBarColorAndStatusBarMode(activity: Activity, color: Int, isWhiteText: Boolean) {
        // Window.statusBarColor exists only from API 21, so older devices are left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val window = activity.window
        // Without this flag the window does not draw the status bar background, and the color
        // would not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val flags = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = if (isWhiteText) {
                // Clearing only the light-status-bar bit gives light icons and keeps every other
                // flag as it was.
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
}
