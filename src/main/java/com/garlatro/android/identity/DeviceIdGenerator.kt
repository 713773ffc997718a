package com.garlatro.android.identity

import android.content.Context
import android.text.TextUtils
import b.b.a.c.d.g_2
import b.b.a.c.d.h
import com.google.android.gms.ads.identifier.AdvertisingIdClient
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
            info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: g_2) {
            e.printStackTrace()
        } catch (e: h) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var advertisingId: String? = null
        try {
            if (info == null) throw NullPointerException()
            advertisingId = info.id
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return advertisingId
    }
}
