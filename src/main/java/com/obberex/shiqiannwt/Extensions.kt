/*
 * Adds two Context helpers: a short toast for a message, and a shareable Uri for a file, taken
 * from AndPermission.
 */
package com.obberex.shiqiannwt

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.yanzhenjie.permission.AndPermission
import java.io.File

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * 通过AndPermission的FileProvider取得文件的Uri
 */
fun Context.getFileUri(file: File): Uri = AndPermission.getFileUri(this, file)
