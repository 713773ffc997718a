/*
 * Routes an SMS Retriever result to one of three callbacks, chosen by the status code in the
 * broadcast; other broadcasts are ignored.
 */
package com.garlatro.android.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives SMS_RETRIEVED: the message text on success, a timeout, or any other failure.
 */
class SmsBroadcastReceiver(
    private val onOtp: (String) -> Unit,
    private val onTimeout: () -> Unit,
    private val onError: () -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras
        // Missing extras or a status of another type give null, which falls to onError.
        val status = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
        when (status?.statusCode) {
            // A success without message text passes an empty string.
            CommonStatusCodes.SUCCESS -> onOtp(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: "")
            CommonStatusCodes.TIMEOUT -> onTimeout()
            else -> onError()
        }
    }
}
