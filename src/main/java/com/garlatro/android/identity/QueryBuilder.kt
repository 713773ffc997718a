/*
 * Collects string parameters and boolean flags in hash maps and renders them as query text through
 * build. Keys are appended unencoded, and values are URL-encoded as UTF-8. Pairs come out in
 * HashMap iteration order, not insertion order.
 */
package com.garlatro.android.identity

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class QueryBuilder {
    private val params = HashMap<String, String?>()
    private val flags = HashMap<String, Boolean>()

    fun addParam(key: String, value: String?): QueryBuilder {
        // Adding a duplicate key replaces the earlier value, so a key appears at most once.
        params[key] = value
        return this
    }

    private fun encodeParams(): String {
        val sb = StringBuffer()
        for ((key, value) in params) {
            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            try {
                // Null becomes an empty value, and spaces become '+'. For example, q="a b" and
                // x=null render as "q=a+b&x=" in map order.
                sb.append(key).append("=").append(URLEncoder.encode(value ?: "", "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("This method requires UTF-8 encoding support", e)
            }
        }
        return sb.toString()
    }

    private fun encodeFlags(): String {
        val sb = StringBuffer()
        for ((key, value) in flags) {
            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            try {
                sb.append(key).append("=").append(value)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("This method requires UTF-8 encoding support", e)
            }
        }
        return sb.toString()
    }

    /**
     * Params are rendered first, then flags.
     */
    fun build(): String {
        return StringBuffer()
            .append(encodeParams())
            .append(encodeFlags())
            .toString()
    }
}
