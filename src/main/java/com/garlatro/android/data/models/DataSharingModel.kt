package com.garlatro.android.data.models

/**
 * The device data that the JavaScript bridge hands to the page as JSON (Gson writes the fields).
 */
class DataSharingModel {
    /**
     * The field names are the JSON keys the page reads; the start test checks appVersion, os and
     * deviceId. Renaming a field renames its key.
     */
    private var appVersion: String? = null
    private var manufacturer: String? = null
    private var model: String? = null
    private var os: String? = null
    private var deviceId: String? = null
    /**
     * By default Gson leaves null fields out, so an unset value is absent from the JSON rather
     * than null.
     */
    private var gcmToken: String? = null
    private var osVersion: String? = null

    fun setAppVersion(appVersion: String?) { this.appVersion = appVersion }

    fun setManufacturer(manufacturer: String?) { this.manufacturer = manufacturer }

    fun setModel(model: String?) { this.model = model }

    fun setOs(os: String?) { this.os = os }

    fun setDeviceId(deviceId: String?) { this.deviceId = deviceId }

    fun setGcmToken(gcmToken: String?) { this.gcmToken = gcmToken }

    fun setOsVersion(osVersion: String?) { this.osVersion = osVersion }
}
