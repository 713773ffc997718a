/*
 * On creation, resolves a device identity in two chained stages. First it fetches a Firebase
 * instance id, unless AppContainer already holds a non-empty token. Then generateUid builds and
 * stores a device id on a background pool, unless one is already stored, passing the instance id
 * as the fallback. A failed first stage still reaches the second stage, with a null fallback.
 * Subclasses get onIdentityResolved once a device id was already stored or the background task
 * succeeds.
 */
package com.garlatro.android.deviceid

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garlatro.android.analytics.FirebaseTracker
import com.garlatro.android.storage.preferences.AppContainer
import com.garlatro.android.identity.DeviceIdGenerator
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.util.concurrent.Callable

abstract class DeviceRegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including recreation after a configuration change; the
        // stored token and device id checks make later runs skip the network fetch and generation.
        fetchDeviceId()
    }

    abstract fun onIdentityResolved()

    fun fetchDeviceId() {
        fetchFirebaseToken(object : ResultCallback {
            override fun onSuccess(deviceId: String?) {
                generateUid(deviceId)
            }
            override fun onFailure() {
                generateUid(null)
            }
        })
    }

    interface ResultCallback {
        fun onSuccess(deviceId: String?)
        fun onFailure()
    }

    private fun fetchFirebaseToken(resultCallback: ResultCallback) {
        // The check is true when the stored token is null or empty, so only a non-empty token
        // skips the fetch. For example, null?.isEmpty() gives null, and null != false is true.
        if (AppContainer.from(this).getToken()?.isEmpty() != false) {
            FirebaseInstanceId.getInstance()
                .instanceId
                .addOnSuccessListener(this, object : OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(result: InstanceIdResult) {
                        // Storing the token makes the next launch take the else branch below.
                        AppContainer.from(this@DeviceRegistrationActivity)
                            .setToken(result.token)
                        // The instance id, not the token, becomes the fallback for device id
                        // generation.
                        resultCallback.onSuccess(result.id)
                        Log.d("fire", "on Success id " + result.id)
                    }
                })
                .addOnFailureListener(FailureListener(resultCallback))
        } else {
            // With a stored token, generation still runs with no fallback; it does nothing new if
            // a device id is also stored.
            resultCallback.onSuccess(null)
            Log.d("fire", "Already processed ")
        }
    }

    private class FailureListener(private val resultCallback: ResultCallback) : OnFailureListener {
        override fun onFailure(e: Exception) {
            resultCallback.onFailure()
            Log.d("fire", "on Failure " + e.stackTrace)
        }
    }

    // Generates and stores a device id on a background thread unless one is already stored.
    private fun generateUid(fallbackId: String?): Boolean {
        if (AppContainer.from(this).getDeviceId()?.isEmpty() != false) {
            // The Callable runs on the AsyncTask pool. The success listener, registered without an
            // executor, runs on the main thread, so onIdentityResolved is called there.
            Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, object : Callable<Boolean> {
                override fun call(): Boolean {
                    Log.d("fire", "UID thread  ")
                    val deviceId = DeviceIdGenerator.getDeviceId(this@DeviceRegistrationActivity, fallbackId)
                    AppContainer.from(this@DeviceRegistrationActivity).setDeviceId(deviceId)
                    Log.d("fire",
                        "UID value  " + AppContainer.from(this@DeviceRegistrationActivity).getDeviceId())
                    return true
                }
            }).addOnSuccessListener(object : OnSuccessListener<Boolean> {
                override fun onSuccess(result: Boolean) {
                    // This reads back the stored value because DeviceIdGenerator may return null,
                    // which would be stored as-is.
                    if (AppContainer.from(this@DeviceRegistrationActivity).getDeviceId().isNullOrEmpty()) {
                        FirebaseTracker.logEvent("DEVICE_ID_EMPTY")
                    } else {
                        FirebaseTracker.logEvent("DEVICE_ID_GENERATED_UNIQUE")
                    }
                    onIdentityResolved()
                }
            })
        } else {
            FirebaseTracker.logEvent("DEVICE_ID_SET__PREVIOUSLY")
            Log.d("fire", "UID value already set  ")
            onIdentityResolved()
        }

        return true
    }
}
