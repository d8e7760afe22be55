/*
 * Plain holder for the update reply; keys absent from the JSON keep the false or null defaults.
 */
package com.obberex.shiqiannwt

/**
 * 版本更新接口的返回：{flag, data:{title, content, url}}，由Gson填充
 */
class UpdateInfoBean {
    val flag: Boolean = false
    val data: UpdateDataBean? = null

    class UpdateDataBean {
        val title: String? = null
        val content: String? = null
        val url: String? = null
    }
}
