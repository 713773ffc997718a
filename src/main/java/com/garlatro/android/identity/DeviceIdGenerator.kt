/*
 * Produces a device identifier, preferring the Google Play advertising id and otherwise a random
 * UUID. The caller's fallback is returned only if both are empty. Both methods are synchronized on
 * the object, so concurrent callers are serialized.
 */
package com.garlatro.android.identity

import android.content.Context
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import java.util.UUID

object DeviceIdGenerator {

    @Synchronized
    fun getDeviceId(context: Context, fallback: String?): String? {
        var uid = getAdvertisingId(context)
        if (TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString()
        }
        return if (TextUtils.isEmpty(uid)) {
            fallback
        } else uid
    }

    @Synchronized
    private fun getAdvertisingId(context: Context): String? {
        var info: AdvertisingIdClient.Info? = null
        try {
            // This call blocks on Play services and must not be made on the main thread;
            // DeviceRegistrationActivity calls it from a pool thread.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var advertisingId: String? = null
        try {
            // A null info, left by any caught exception above, leaves advertisingId null, so
            // getDeviceId moves on to a UUID.
            if (info == null) throw NullPointerException()
            advertisingId = info.id
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return advertisingId
    }
}
