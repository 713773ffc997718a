/*
 * Holds a notification button's label, image and target URL; make must run before bundle is read,
 * since it fills the button's extras.
 */
package com.zalvara.notificationdelegate

import android.os.Bundle

data class Action(val label: String, val action_image: String,val url: String) {

    lateinit var bundle: Bundle

    fun make() {

        bundle = Bundle()
        bundle.putBoolean("is_button", true)
        bundle.putString("landing_url",url)

    }
}
