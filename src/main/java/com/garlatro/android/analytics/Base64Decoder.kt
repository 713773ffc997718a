/*
 * Decodes a Base64 string as UTF-8 text and yields an empty string when building that text throws.
 */
package com.garlatro.android.analytics

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

fun String.decodeBase64() = Base64.decode(this, Base64.DEFAULT).run {
    try {
        String(this, Charset.forName("utf-8"))
    } catch (ex: UnsupportedEncodingException) {
        ex.printStackTrace()
        ""
    } catch (e: Throwable) {
        ""
    }
}
