package com.garlatro.android.identity

// One "name=value;" cookie string per pair, in the order added
class CookieBuilder {
    private val cookies = ArrayList<String>()

    fun add(name: String, value: String?) {
        // A null value is written as the text "null".
        cookies.add("$name=$value;")
    }

    /**
     * Returns the list itself, so later add calls show up in a list already returned.
     */
    fun build() = cookies
}
