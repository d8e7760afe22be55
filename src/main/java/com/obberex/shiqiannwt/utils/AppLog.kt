/*
 * Thin wrapper over android.util.Log; calls given no tag log under the fixed tag AppLog.
 */
package com.obberex.shiqiannwt.utils

import android.util.Log

object AppLog {
    private const val TAG = "AppLog"

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }
}
